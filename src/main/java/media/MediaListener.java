/*
 * Callback pair for start and stop events; implementers must supply both.
 */
package media;

public interface MediaListener {
	public void onStart();
	public void onStop();
}
