/*
 * A three-stop slider: a knob image dragged along a track, laid out vertically or horizontally
 * according to XML attributes. The two-argument constructor reads the attributes, inflates the
 * matching layout, draws the current state with populateView and attaches a touch listener to the
 * knob. Dragging moves the knob's top or left margin within a range set by sliderMode. On release
 * the margin is mapped to stop 0, 1 or 2, a local broadcast carries iconMode and the new stop when
 * it changed, and populateView snaps the knob to that stop. Code that changes the public fields
 * must call populateView to show them.
 */
package com.renritia.ultimate;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Extends RelativeLayout so the knob can be positioned through the top or left margin of its
 * RelativeLayout.LayoutParams.
 */
public class SliderView extends RelativeLayout {

	/**
	 * Set once in init; it selects the inflated layout and whether every margin and coordinate
	 * below is vertical (top margin, raw Y) or horizontal (left margin, raw X).
	 */
	public boolean horizontal = false;
	/**
	 * Limits the knob: 0 lets it reach all three stops, 1 only stops 0 and 1, and any other value
	 * only stops 1 and 2. populateView shows the full, blue or pink track and labels to match.
	 */
	public int sliderMode = 0;
	/**
	 * iconMode picks the knob artwork: 0 camera, 1 movie, anything else burst. iconPosition is the
	 * current stop: 0 at the top or left, 1 in the middle, 2 at the bottom or right. init
	 * overwrites the default 1 with the position attribute, which itself defaults to 0.
	 */
	public int iconMode = 0, iconPosition = 1;
	
	/**
	 * Label texts pushed into the blueText and pinkText views on every populateView call.
	 */
	public String pinkText, blueText;
	
	/**
	 * Only calls the superclass: no layout is inflated and no touch listener is attached, since
	 * that work is done by init in the two-argument constructor.
	 */
	public SliderView(Context context) {
		super(context);
	}
	
	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}
	
	/**
	 * Order matters here: the layout must be inflated before populateView and the findViewById
	 * calls below, because all of them look up its child views.
	 */
	private void init(Context context, AttributeSet attrs) {
		//Get the attribute set: orientation, icon and position
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        // Any non-zero orientation means horizontal.
        int orientationValue = a.getInt(R.styleable.SliderView_orientation, 0);
        if (orientationValue == 0) {
        	this.horizontal = false;
        } else {
        	this.horizontal = true;
        }
        
        this.iconMode = a.getInt(R.styleable.SliderView_icon, 0);
        this.iconPosition = a.getInt(R.styleable.SliderView_position, 0);
        // recycle releases the TypedArray, so every attribute must be read before this line.
        a.recycle();
		
		//inflate it
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both layouts must contain the knob, sliderFull, sliderBlue, sliderPink, blueText and
		// pinkText views, which populateView and the touch listener look up by id.
		if (!horizontal) {
		    inflater.inflate(R.layout.slider_view_vertical, this, true);
		} else {
			inflater.inflate(R.layout.slider_view_horizontal, this, true);
		}
		
		//populate
		populateView();
		
		//Get font
	    Typeface face= Typeface.createFromAsset(context.getAssets(), "fonts/BrNBd.ttf");
	    
	    // The font is applied to both labels, and the asset is loaded again for each SliderView
	    // instance.
	    TextView text = (TextView) findViewById(R.id.blueText);
		text.setTypeface(face);
		text = (TextView) findViewById(R.id.pinkText);
		text.setTypeface(face);
		
	    ImageView image = (ImageView) findViewById(R.id.knob);
		image.setOnTouchListener(new OnTouchListener() {
			
			// These hold the knob margin and touch coordinate captured at ACTION_DOWN. Every later
			// event is measured against them, on the screen: the knob itself moves.
			double originalPosition = 0;
			double start = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN, MOVE and UP return true, so the knob keeps receiving the gesture. Any
				// other action, such as a cancel, returns false and leaves the knob where the last
				// move put it.
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!horizontal) {
						RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
						originalPosition = params.topMargin;
						start = event.getRawY();
					} else {
						RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
						originalPosition = params.leftMargin;
						start = event.getRawX();
					}
					handled = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (!horizontal) {
					    ImageView knob = (ImageView) findViewById(R.id.knob);
					    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
					    
						// sliderFull is measured even in modes 1 and 2, where it is INVISIBLE,
						// because INVISIBLE views keep their layout size.
						float sliderHeight = slider.getHeight();
						float knobHeight = knob.getHeight();
						
						// distance between two neighbouring stop positions
						float step = (float) (((sliderHeight - knobHeight) / 2.0) + knobHeight / 8);
						// The ends let the knob overhang the track by an eighth of its height. For
						// a 400 px track and 80 px knob: step = 160 + 10 = 170, top = -10, middle
						// = 160, bottom = 330, so the knob's lower edge at 410 also overhangs by
						// 10.
						float topBoundary = (0 - knobHeight / 8);
						float middleBoundary = topBoundary + step;
						float bottomBoundary = middleBoundary + step;
						
						double ytranslation = event.getRawY() - start;
						
						double newPosition = originalPosition + ytranslation;
						int min = (int) topBoundary;
						int max = (int) bottomBoundary;
						
						// With those numbers, mode 0 allows -10 to 330, mode 1 allows -10 to 160,
						// so dragging to 300 stops at 160, and mode 2 allows 160 to 330.
						if (sliderMode == 0) {
							max = (int) bottomBoundary;
						} else if (sliderMode == 1) {
							max = (int) middleBoundary;
						} else {
							min = (int) middleBoundary;
						}
						
						RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
						// Clamps with max, then min. The margin is an int, so any fraction of the
						// raw delta is dropped.
						int result = (int) Math.min(Math.max(newPosition, min), max);
						params.topMargin = result;
						v.setLayoutParams(params);
					} else {
					    ImageView knob = (ImageView) findViewById(R.id.knob);
					    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
					    
						float sliderWidth = slider.getWidth();
						float knobWidth = knob.getWidth();
						
						// distance between two neighbouring stop positions
						float step = (float) (((sliderWidth - knobWidth) / 2.0) + knobWidth / 2);
						// Horizontally the knob overhangs by half its width instead. For a 400 px
						// track and 80 px knob: step = 160 + 40 = 200, left = -40, middle = 160,
						// right = 360, putting the knob's right edge at 440.
						float leftBoundary = (0 - knobWidth / 2);
						float middleBoundary = leftBoundary + step;
						float rightBoundary = middleBoundary + step;
						
						double xtranslation = event.getRawX() - start;
						
						double newPosition = originalPosition + xtranslation;
						int min = (int) leftBoundary;
						int max = (int) rightBoundary;
						
						if (sliderMode == 0) {
							max = (int) rightBoundary;
						} else if (sliderMode == 1) {
							max = (int) middleBoundary;
						} else {
							min = (int) middleBoundary;
						}
						
						RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
						int result = (int) Math.min(Math.max(newPosition, min), max);
						params.leftMargin = result;
						v.setLayoutParams(params);
					}
					handled = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The release point is recomputed from the raw coordinate with the same clamp
					// as the move branch rather than read back from the margin.
					int position;
					
					if (!horizontal) {
					    ImageView knob = (ImageView) findViewById(R.id.knob);
					    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
					    
						float sliderHeight = slider.getHeight();
						float knobHeight = knob.getHeight();
						
						float step = (float) (((sliderHeight - knobHeight) / 2.0) + knobHeight / 8);
						float topBoundary = (0 - knobHeight / 8);
						float middleBoundary = topBoundary + step;
						float bottomBoundary = middleBoundary + step;
						
						double ytranslation = event.getRawY() - start;
						
						double newPosition = originalPosition + ytranslation;
						int min = (int) topBoundary;
						int max = (int) bottomBoundary;
						
						if (sliderMode == 0) {
							max = (int) bottomBoundary;
						} else if (sliderMode == 1) {
							max = (int) middleBoundary;
						} else {
							min = (int) middleBoundary;
						}
						
						int result = (int) Math.min(Math.max(newPosition, min), max);
						// Stops split halfway between neighbours. With the vertical example, a
						// result below 75 gives 0, below 245 gives 1, and anything else gives 2; a
						// release at 100 gives stop 1.
						if (result < topBoundary + step / 2.0) {
							position = 0;
						} else if (result < topBoundary + step / 2.0 + step) {
							position = 1;
						} else {
							position = 2;
						}
					} else {
					    ImageView knob = (ImageView) findViewById(R.id.knob);
					    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
					    
						float sliderWidth = slider.getWidth();
						float knobWidth = knob.getWidth();
						
						float step = (float) (((sliderWidth - knobWidth) / 2.0) + knobWidth / 2);
						float leftBoundary = (0 - knobWidth / 2);
						float middleBoundary = leftBoundary + step;
						float rightBoundary = middleBoundary + step;
						
						double xtranslation = event.getRawX() - start;
						
						double newPosition = originalPosition + xtranslation;
						int min = (int) leftBoundary;
						int max = (int) rightBoundary;
						
						if (sliderMode == 0) {
							max = (int) rightBoundary;
						} else if (sliderMode == 1) {
							max = (int) middleBoundary;
						} else {
							min = (int) middleBoundary;
						}
						
						int result = (int) Math.min(Math.max(newPosition, min), max);
						// Same halfway split; with the horizontal example the cuts fall at 60 and
						// 260.
						if (result < leftBoundary + step / 2.0) {
							position = 0;
						} else if (result < leftBoundary + step / 2.0 + step) {
							position = 1;
						} else {
							position = 2;
						}
					}
					
					// The broadcast goes out only when the stop actually changed, with iconMode as
					// "mode" and the new stop as "position".
					if (position != iconPosition) {
						iconPosition = position;
						Intent intent = new Intent(RENRITIAApplication.sliderValueChangedNotification);
						intent.putExtra("mode", iconMode);
						intent.putExtra("position", iconPosition);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					}
					// Called even when the stop is unchanged, so the knob snaps from its dragged
					// margin to the exact stop boundary.
					populateView();
					handled = true;
				}
				
				return handled;
			}
		});
	}
	
	/**
	 * Redraws from the fields: track and label visibility from sliderMode, label texts, then knob
	 * margin and artwork from iconMode and iconPosition. Before the first layout pass getHeight
	 * and getWidth return 0, so every boundary is 0 and the knob is placed at margin 0.
	 */
	public void populateView () {
		//Set up based on the mode
		if (sliderMode == 0) {
			findViewById(R.id.sliderFull).setVisibility(View.VISIBLE);
			findViewById(R.id.sliderBlue).setVisibility(View.INVISIBLE);
			findViewById(R.id.sliderPink).setVisibility(View.INVISIBLE);
			findViewById(R.id.blueText).setVisibility(View.VISIBLE);
			findViewById(R.id.pinkText).setVisibility(View.VISIBLE);
		} else if (1 == sliderMode) {
			findViewById(R.id.sliderFull).setVisibility(View.INVISIBLE);
			findViewById(R.id.sliderBlue).setVisibility(View.VISIBLE);
			findViewById(R.id.sliderPink).setVisibility(View.INVISIBLE);
			findViewById(R.id.blueText).setVisibility(View.VISIBLE);
			findViewById(R.id.pinkText).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.sliderFull).setVisibility(View.INVISIBLE);
			findViewById(R.id.sliderBlue).setVisibility(View.INVISIBLE);
			findViewById(R.id.sliderPink).setVisibility(View.VISIBLE);
			findViewById(R.id.blueText).setVisibility(View.INVISIBLE);
			findViewById(R.id.pinkText).setVisibility(View.VISIBLE);
		}
		
		//Set the text
		TextView text = (TextView) findViewById(R.id.blueText);
		text.setText(blueText);
		
		text = (TextView) findViewById(R.id.pinkText);
		text.setText(pinkText);
		
	    ImageView knob = (ImageView) findViewById(R.id.knob);
        if (!horizontal) {
		    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
		    
			float sliderHeight = slider.getHeight();
			float knobHeight = knob.getHeight();
			
			// Same stop geometry as the vertical drag code, so a snapped knob lands exactly on the
			// boundaries the drag was clamped to.
			float step = (float) (((sliderHeight - knobHeight) / 2.0) + knobHeight / 8);
			float topBoundary = (0 - knobHeight / 8);
			float middleBoundary = topBoundary + step;
			float bottomBoundary = middleBoundary + step;
			
	        boolean animation = false;
	        if (iconMode == 0) {
	        	// Camera artwork is never animated. Positions outside 0 to 2 fall to default and
	        	// leave the knob's image and margin unchanged.
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.camera_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) topBoundary;
					knob.setLayoutParams(params);
					break;
				case 1:
					knob.setImageResource(R.drawable.camera_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.camera_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) bottomBoundary;
					knob.setLayoutParams(params);
					break;
				default:
					break;
				}
	        } else if (1 == iconMode) {
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.movie_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) topBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_movie_blue);
					animation = true;
					break;
				case 1:
					knob.setImageResource(R.drawable.movie_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.movie_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) bottomBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_movie_pink);
					animation = true;
					break;
				default:
					break;
				}
	        } else {
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.burst_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) topBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_burst_blue);
					animation = true;
					break;
				case 1:
					knob.setImageResource(R.drawable.burst_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.burst_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.topMargin = (int) bottomBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_burst_pink);
					animation = true;
					break;
				default:
					break;
				}
	        }
	        
	        // The start is posted to the knob's message queue, so it runs after the current call
	        // returns. Clearing the image then leaves only the animated background visible.
	        if (animation) {
				final AnimationDrawable animation1 = (AnimationDrawable)knob.getBackground();
				knob.post(new Runnable() { public void run() { animation1.start(); } });
				knob.setImageResource(0);
	        } else {
	        	// Removes any animated background left from an earlier end stop, so the still
	        	// image shows alone.
	        	knob.setBackgroundResource(0);
	        }
        } else {
		    ImageView slider = (ImageView) findViewById(R.id.sliderFull);
		    
			float sliderWidth = slider.getWidth();
			float knobWidth = knob.getWidth();
			// Logs the measured track and knob widths on each horizontal redraw.
			Log.i("v", sliderWidth + " " + knobWidth);
			
			// Matches the horizontal drag geometry, with the half-width overhang.
			float step = (float) (((sliderWidth - knobWidth) / 2.0) + knobWidth / 2);
			float leftBoundary = (0 - knobWidth / 2);
			float middleBoundary = leftBoundary + step;
			float rightBoundary = middleBoundary + step;
			
	        boolean animation = false;
	        if (iconMode == 0) {
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.camera_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) leftBoundary;
					knob.setLayoutParams(params);
					break;
				case 1:
					knob.setImageResource(R.drawable.camera_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.camera_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) rightBoundary;
					knob.setLayoutParams(params);
					break;
				default:
					break;
				}
	        } else if (1 == iconMode) {
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.movie_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) leftBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_movie_blue);
					animation = true;
					break;
				case 1:
					knob.setImageResource(R.drawable.movie_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.movie_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) rightBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_movie_pink);
					animation = true;
					break;
				default:
					break;
				}
	        } else {
	        	switch (iconPosition) {
				case 0:
					knob.setImageResource(R.drawable.burst_blue);
					RelativeLayout.LayoutParams params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) leftBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_burst_blue);
					animation = true;
					break;
				case 1:
					knob.setImageResource(R.drawable.burst_grey);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) middleBoundary;
					knob.setLayoutParams(params);
					break;
				case 2:
					knob.setImageResource(R.drawable.burst_pink);
					params = (LayoutParams) knob.getLayoutParams();
					params.leftMargin = (int) rightBoundary;
					knob.setLayoutParams(params);
					knob.setBackgroundResource(R.drawable.anim_burst_pink);
					animation = true;
					break;
				default:
					break;
				}
	        }
	        
	        // Same animation handling as the vertical branch.
	        if (animation) {
				final AnimationDrawable animation1 = (AnimationDrawable)knob.getBackground();
				knob.post(new Runnable() { public void run() { animation1.start(); } });
				knob.setImageResource(0);
	        } else {
	        	knob.setBackgroundResource(0);
	        }
        }
	}
	
}
