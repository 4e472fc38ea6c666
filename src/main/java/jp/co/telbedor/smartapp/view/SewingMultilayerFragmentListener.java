/*
 * Declares an empty interface that onAttach requires the host context to implement.
 */
package jp.co.telbedor.smartapp.view;

public interface SewingMultilayerFragmentListener {
}
