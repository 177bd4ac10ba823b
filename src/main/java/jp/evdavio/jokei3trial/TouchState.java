/*
 * Mutable holder for one gesture snapshot: a state code, two points and fling velocities.
 */
package jp.evdavio.jokei3trial;

import android.graphics.Point;

/**
 * タッチ状態
 * 
 */
public final class TouchState {
	/** 状態 */
	public int state;
	public Point startPoint = new Point();
	public Point endPoint = new Point();
	/** X速度 */
	public float velocityX;
	/** Y速度 */
	public float velocityY;
}
