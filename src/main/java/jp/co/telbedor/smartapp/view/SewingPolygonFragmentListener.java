package jp.co.telbedor.smartapp.view;

/**
 * This interface must be implemented by activities that contain this
 * fragment.
 */
public interface SewingPolygonFragmentListener {
}
