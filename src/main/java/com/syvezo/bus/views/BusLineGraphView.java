/*
 * Draws a bus line as a zigzag diagram with five stations per row, each row running the opposite
 * way from the one above, and reports taps on stations or buses to listeners. onMeasure sets the
 * column width and the height from the station count. onDraw then paints the links, the station
 * nodes with their names, and the bus icons, in that order. paintBuses saves each bus's drawn
 * point in mBusPixels, and onTouchEvent hit-tests against those points, so bus taps match the last
 * frame drawn. Stations are found by rounding the tap to the nearest grid point.
 */
package com.syvezo.bus.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BusLineGraphView extends View {
	public interface OnBusStationClickListener {
		void onBusStationClick(View view, int stationNum, int x, int y);
	}
	
	public interface OnBusClickListener {
		void onBusClick(View view, BusInfo bus, Rect rawRect);
	}

	/**
	 * The measured width is split into one more column than this, so the stations sit on columns 1
	 * to 5 with half-column margins beyond them.
	 */
	private static final int STATION_NUM_PER_ROW = 5;
	/**
	 * Half-size in pixels of the square around a station's grid point that counts as a tap on it.
	 */
	private static final int STATION_CLICK_AREA_SIZE = 30;
	private static final int BUS_CLICK_AREA_SIZE = 30;

	int mRowHeight;
	int mTextSize;
	int mTextColor;
	int mLinkSize;
	int mBusLineColor;
	
	Bitmap mStationIcon;
	Bitmap mBusIcon;
	Bitmap mLuxuryIcon;
	Bitmap mComingBg;
	Bitmap mBeginIcon;
	Bitmap mEndIcon;
	Bitmap mGetOnIcon;
	Bitmap mGetOffIcon;
	
	private BusLine mBusLine;
	/**
	 * -1 matches no station index, so no get-on or get-off icon is drawn until setGetOnOffStations
	 * or setBusLineAndOnOff sets one.
	 */
	private int mGetOnStationIdx = -1;
	private int mGetOffStationIdx = -1;
	private List<BusInfo> mBusData;
	/**
	 * One point per entry of mBusData, in the same order, rebuilt on each paintBuses; onTouchEvent
	 * uses a point's index to pick the BusInfo it reports.
	 */
	private List<Point> mBusPixels = new ArrayList<Point>();

	private OnBusStationClickListener mOnStationClickListener;
	private OnBusClickListener mOnBusClickListener;

	private boolean mPressed;

	/**
	 * Zero until the first measure pass; drawing and touch handling both divide or step by it.
	 */
	int mColWidth;

	public BusLineGraphView(Context context) {
		this(context, null);
	}

	@SuppressLint("NewApi")
	public BusLineGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_NONE, null);
		}

		Resources res = getResources();
		mRowHeight = res.getDimensionPixelSize(R.dimen.busline_graph_row_height);
		mLinkSize = res.getDimensionPixelSize(R.dimen.busline_graph_link_size);
		mTextSize = res.getDimensionPixelSize(R.dimen.busline_graph_node_text_size);
		mTextColor = res.getColor(R.color.black_text);
		mBusLineColor = res.getColor(R.color.busline_graph_color);

        mBusIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sketch_busicon);
        mLuxuryIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sketch_luxury);
        mStationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.staitonlist_station_noline);
        mComingBg = BitmapFactory.decodeResource(getResources(), R.drawable.staitonlist_station_coming_solid);
        mBeginIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stationlist_begin);
        mEndIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stationlist_end);
        mGetOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stationlist_on);
        mGetOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.stationlist_off);
    }

	public BusLine getBusLine() {
		return mBusLine;
	}

	public void setBusLine(BusLine busLine) {
		mBusLine = busLine;
		invalidate();
	}

	public void setGetOnOffStations(int getOnStationIdx, int getOffStationIdx) {
		mGetOnStationIdx = getOnStationIdx;
		mGetOffStationIdx = getOffStationIdx;
		invalidate();
	}
	
	public void setBusLineAndOnOff(BusLine busLine, int getOnStationIdx, int getOffStationIdx) {
		mBusLine = busLine;
		mGetOnStationIdx = getOnStationIdx;
		mGetOffStationIdx = getOffStationIdx;
		invalidate();
	}

	public void updateBuses(List<BusInfo> buses) {
		mBusData = buses;
		invalidate();
	}

	public void setOnBusStationClickListener(OnBusStationClickListener listener) {
		mOnStationClickListener = listener;
	}
	
	public void setOnBusClickListener(OnBusClickListener listener) {
		mOnBusClickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Links are painted first so node icons cover the line ends, and buses are painted last so
		// they sit on top of both.
		paintGraph(canvas);
		paintBuses(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For example, a width of 600 gives mColWidth 100 and station columns at x = 100, 200,
		// 300, 400, 500.
		mColWidth = getMeasuredWidth() / (STATION_NUM_PER_ROW + 1);

		int width = getMeasuredWidth();
		// Reads the station count from mBusLine; before setBusLine there are no rows. The division
		// rounds up: 12 stations give 3 rows and a height of 4 × mRowHeight, the extra row being
		// margin.
		int rows = mBusLine == null ? 0 : (mBusLine.getStations().size() + STATION_NUM_PER_ROW - 1) / STATION_NUM_PER_ROW;
		int height = mRowHeight * (rows + 1);

		setMeasuredDimension(width, height);
	}

	private void paintGraph(Canvas canvas) {
		if (mBusLine != null) {
			paintLinks(canvas);
			paintNodes(canvas);
		}
	}

	private void paintLinks(Canvas canvas) {
		canvas.save();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(mLinkSize);
		paint.setColor(mBusLineColor);

		int count = mBusLine.getStations().size();
		int rows = (count + STATION_NUM_PER_ROW - 1) / STATION_NUM_PER_ROW;

		// paint the line from left corner to the first or last node, according
		// to row's direction
		canvas.translate(mColWidth, mRowHeight);

		// Each row draws a horizontal segment from its first to its last station, going right on
		// even rows and left on odd rows, then drops one row height to start the next. With 12
		// stations, row 0 goes +400, row 1 goes -400, and row 2 goes +100 for its two stations.
		for (int i = 0; i < rows; i++) {
			int x = 0;
			int y = 0;
			// The number of gaps in this row, which is one less than its station count. A last row
			// with a single station gets 0 and draws no segment.
			int cols = Math.min(count - i * STATION_NUM_PER_ROW, STATION_NUM_PER_ROW) - 1;
			if (i % 2 != 0) {
				x = -mColWidth * cols;
			} else {
				x = mColWidth * cols;
			}
			canvas.drawLine(0, 0, x, y, paint);

			canvas.translate(x, y);

			// if it isn't the last row, we need paint the vertical line, too.
			if (i < rows - 1) {
				x = 0;
				y = mRowHeight;
				canvas.drawLine(0, 0, x, y, paint);
				canvas.translate(x, y);
			}
		}
		canvas.restore();
	}

	private void paintNodes(Canvas canvas) {
		canvas.save();

		int count = mBusLine.getStations().size();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mTextSize);
		paint.setColor(mTextColor);
		
		// list to record the index of station which has bus coming.
		List<Integer> intimes = new ArrayList<Integer>();
		
		// Marks, for each bus, the station after the one it last passed, so that station gets the
		// "coming" background. Duplicates are skipped, and so are buses already past the
		// second-to-last station.
		if (mBusData != null && mBusData.size() > 0) {
			for (BusInfo bus : mBusData) {
				int idx = (int)bus.getPositionNum();
				if (idx + 1 < count) {
					if (!intimes.contains(idx + 1)) {
						intimes.add(idx + 1);
					}
				}
			}
		}

		// The loop moves one step before drawing. Station 0 therefore lands at (mColWidth,
		// mRowHeight), and each row's first station sits directly below the previous row's last
		// one, matching the vertical link.
		canvas.translate(mColWidth, 0);
        final double m_pi6 = Math.PI / 6;
		// maximum width of a station name line
		int width = (int) (mColWidth * Math.acos(m_pi6));
		for (int i = 0; i < count; i++) {
			int x = 0;
			int y = 0;

			if (i % STATION_NUM_PER_ROW != 0) {
				if ((i / STATION_NUM_PER_ROW) % 2 != 0) {
					x = -mColWidth;
				} else {
					x = mColWidth;
				}
			} else {
				y = mRowHeight;
			}

			canvas.translate(x, y);
			
			// The last station never gets the coming background, even when a bus is heading to it.
			if (i != count - 1 && intimes.contains(i)) {
				x = -mComingBg.getWidth() / 2;
				y = -mComingBg.getHeight() / 2;
				canvas.drawBitmap(mComingBg, x, y, null);
			}
			
			// Icon priority is get-on, then get-off, then begin, then end, then plain. A get-on
			// station at index 0 therefore shows the get-on icon rather than the begin icon.
			if (mGetOnStationIdx == i) {
				x = -mGetOnIcon.getWidth() / 2;
				y = -mGetOnIcon.getHeight() / 2;
				canvas.drawBitmap(mGetOnIcon, x, y, null);
			} else if (mGetOffStationIdx == i) {
				x = -mGetOffIcon.getWidth() / 2;
				y = -mGetOffIcon.getHeight() / 2;
				canvas.drawBitmap(mGetOffIcon, x, y, null);
			} else if (i == 0) {
				x = -mBeginIcon.getWidth() / 2;
				y = -mBeginIcon.getHeight() / 2;
				canvas.drawBitmap(mBeginIcon, x, y, null);
			} else if (i == count - 1) {
				x = -mEndIcon.getWidth() / 2;
				y = -mEndIcon.getHeight() / 2;
				canvas.drawBitmap(mEndIcon, x, y, null);
			} else {
				x = -mStationIcon.getWidth() / 2;
				y = -mStationIcon.getHeight() / 2;
				canvas.drawBitmap(mStationIcon, x, y, null);
			}
            
            String text = mBusLine.getStations().get(i).getStationName();
            Path path = new Path();
            // The name runs along a line that starts a quarter row above the node and rises to the
            // right, ending one column over and about 0.577 × mColWidth higher.
            path.moveTo(0, -mRowHeight / 4);
            y = (int) -(mColWidth * Math.tan(m_pi6));
            path.lineTo(mColWidth, y);
			paintTextOnPath(canvas, width, text, path, paint);
		}
		
		canvas.restore();
	}

	private void paintBuses(Canvas canvas) {
		// Cleared on every draw so hit-testing never uses positions of buses that are no longer
		// shown.
		mBusPixels.clear();
		if (mBusData != null && mBusData.size() > 0) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(mTextSize);
			textPaint.setColor(mTextColor);
			for (BusInfo bus : mBusData) {
				float pos = bus.getPositionNum();
				// The integer part is the index of the station the bus last passed, and the
				// fraction is how far it has gone towards the next one.
				int posInt = (int) Math.floor(pos);
				float posDec = pos - posInt;
				
				// Positions are first worked out as if every row ran left to right; odd rows are
				// mirrored below.
				int x = posInt % STATION_NUM_PER_ROW * mColWidth + mColWidth;
				int y = posInt / STATION_NUM_PER_ROW * mRowHeight + mRowHeight;

				// A bus that has left a row's last station (index 4, 9, …) moves down the vertical
				// link instead of sideways. For example, 4.5 with a row height of 80 gives y = 80
				// + 40 = 120.
				if ((posInt + 1) % STATION_NUM_PER_ROW != 0) {
					x += mColWidth * posDec;
				} else {
					y += mRowHeight * posDec;
				}
				
				if (posInt / STATION_NUM_PER_ROW % 2 != 0) {
					// For example, with mColWidth 100, position 6.5 first gives x = 250. Row 1 is
					// odd, so the mirror gives 600 − 250 = 350, which is halfway between station 6
					// at 400 and station 7 at 300.
					x = getMeasuredWidth() - x;
				}
				mBusPixels.add(new Point(x, y));
				
				int iconLeft = x - mBusIcon.getWidth() / 2;
				// The icon's bottom centre sits on the bus point, and the ID label is drawn just
				// below it.
				int iconTop = y - mBusIcon.getHeight();
				Bitmap iconToDraw = mBusIcon;
				if(bus.isLuxury()) {
					iconToDraw = mLuxuryIcon;
				}
				canvas.drawBitmap(iconToDraw, iconLeft, iconTop, null);
				
				// The ID label is drawn only when Utils.getStaticProperty returns true for
				// DISPLAY_BUSID of com.syvezo.AppConfig.
				if ((Boolean)Utils.getStaticProperty("com.syvezo.AppConfig", "DISPLAY_BUSID", true)) {
					String strBusID = bus.getDisplayId();
					Rect bound = new Rect();
					textPaint.getTextBounds(strBusID, 0, strBusID.length(),
							bound);
					
					int textX = x - bound.width() / 2;
					int textY = y + bound.height();
					canvas.drawText(strBusID, textX, textY, textPaint);
				}
			}
		}
	}

	/**
	 * Wraps the name into lines of at most maxWidth with Utils.staticLayout. A single line gets a
	 * vertical offset of 5.5. For n lines, line i gets (i + 1) × 28.5 − 16n, so two lines land at
	 * −3.5 and 25, spreading them around the path.
	 */
	private void paintTextOnPath(Canvas canvas, int maxWidth, String text, Path path, Paint paint) {
		List<String> strlist = Utils.staticLayout(maxWidth, text, paint);
		if (strlist != null && strlist.size() == 1) {
			canvas.drawTextOnPath(strlist.get(0), path, 0, 5.5f, paint);
		} else if (strlist != null) {
			for (int i = 0; i < strlist.size(); i++) {
				canvas.drawTextOnPath(strlist.get(i), path, 0, (i + 1) * 28.5f - strlist.size() * 16, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Returning true on down is what makes the matching up event reach this view.
		case MotionEvent.ACTION_DOWN:
			mPressed = true;
			return true;
		case MotionEvent.ACTION_UP:
			if (mPressed) {
				mPressed = false;
				float x = event.getX();
				float y = event.getY();

				// Rounding to the nearest grid point gives a 1-based column and row, because
				// stations start at column 1 and row 1.
				int col = Math.round(x / mColWidth);
				int row = Math.round(y / mRowHeight);

				int stations = mBusLine == null ? 0 : mBusLine.getStations().size();
				int rows = (stations + STATION_NUM_PER_ROW - 1) / STATION_NUM_PER_ROW;

				// Only taps inside the station grid are examined. Buses are checked before
				// stations, so a tap near both reports the bus.
				if (col > 0 && col <= STATION_NUM_PER_ROW && row > 0 && row <= rows) {
					//check if click on bus
					for (int i = 0; i < mBusPixels.size(); i++) {
						Point pos = mBusPixels.get(i);
						int xBus = pos.x;
						int yBus = pos.y;
						if (Math.abs(x - xBus) > BUS_CLICK_AREA_SIZE || 
								Math.abs(y - yBus) > BUS_CLICK_AREA_SIZE) {
							continue;
						}
						if (mOnBusClickListener != null) {
							int[] location = new int[2];
							getLocationOnScreen(location);
							// The rectangle is the bus icon's bounds in screen coordinates, using
							// the same bottom-centre placement as paintBuses.
							Rect rect = new Rect(xBus - mBusIcon.getWidth() / 2 + location[0], 
									yBus - mBusIcon.getHeight() + location[1], 
									xBus + mBusIcon.getWidth() / 2 + location[0], 
									yBus + location[1]);
							mOnBusClickListener.onBusClick(this, mBusData.get(i), rect);
						}
						return super.onTouchEvent(event);
					}
					if (!(Math.abs(x - col * mColWidth) > STATION_CLICK_AREA_SIZE) 
							&& !(Math.abs(y - row * mRowHeight) > STATION_CLICK_AREA_SIZE)) {
						int pos;
						// Odd rows run left to right and even rows right to left. For example, row
						// 1 column 3 gives index 2, row 2 column 5 gives index 5, and row 2 column
						// 1 gives index 9.
						if (row % 2 != 0) {
							pos = (row - 1) * STATION_NUM_PER_ROW + col - 1;
						} else {
							pos = row * STATION_NUM_PER_ROW - col;
						}
						// This skips empty grid points in a partly filled last row.
						if (pos < stations) {
							if (mOnStationClickListener != null) {
								mOnStationClickListener.onBusStationClick(this, pos, (int) x, (int) y);
							}
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
