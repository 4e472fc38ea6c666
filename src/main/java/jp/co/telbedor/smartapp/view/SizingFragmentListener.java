/*
 * Marker interface with no methods; SizingFragment requires its host to implement it.
 */
package jp.co.telbedor.smartapp.view;

public interface SizingFragmentListener {
}
