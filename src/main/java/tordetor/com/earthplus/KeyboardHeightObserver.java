/*
 * Callback for a new keyboard size, passed as width and height.
 */
package tordetor.com.earthplus;

public interface KeyboardHeightObserver {
	void onKeyboardHeightChanged(int width, int height);
}
