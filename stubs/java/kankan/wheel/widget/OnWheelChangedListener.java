// Stand-in for the kankan android-wheel library's OnWheelChangedListener (not the real library).
package kankan.wheel.widget;

/**
 * Told of every change of a wheel's current item.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
