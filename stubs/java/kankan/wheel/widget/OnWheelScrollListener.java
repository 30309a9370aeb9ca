// Stand-in for the kankan android-wheel library's OnWheelScrollListener (not the real library).
package kankan.wheel.widget;

/**
 * Told when the user starts and stops moving a wheel.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
