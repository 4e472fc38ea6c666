/*
 * Declares an empty public interface that the fragment requires its host activity to implement.
 */
package jp.co.telbedor.smartapp.view;

public interface SewingFreeFragmentListener {
}
