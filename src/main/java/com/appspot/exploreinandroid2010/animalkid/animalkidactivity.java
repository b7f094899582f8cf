/*
 * Shows a scrolling strip of animal pictures with a large image of the selected animal, and plays
 * a matching sound clip. Gallery taps, the previous and next buttons, swipes and a timed slideshow
 * all end the same way: they show mImageId at some index and pass that index to playSound. Manual
 * navigation first calls ResetPlayMode, so any running slideshow stops. A single MediaPlayer field
 * is replaced for each sound, and onPause stops it and finishes the activity.
 */
package com.appspot.exploreinandroid2010.animalkid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class animalkidactivity extends Activity {
   
    private MyGallery g;
    private ImageView objImageView;
    /**
     * Set in onCreate and used by playSound and the adapter as the Context.
     */
    animalkidactivity m_ctx = null ;
    private MediaPlayer mp;
    Boolean isMute = false;
    /**
     * Copied from mImageId.length in onCreate, which is 34, so valid indexes run from 0 to 33.
     */
    private static int NoOfAnimals=0;
    /**
     * The next index the slideshow will show; ResetPlayMode puts it back to 0, so every slideshow
     * starts from the first animal.
     */
    int playposition=0;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    Button btnplay;
    Boolean PlaymodeOn=false;
    /**
     * True only while a slideshow timer is scheduled; ResetPlayMode uses it to decide whether
     * there is anything to cancel.
     */
    Boolean isTimerOn=false;
    /**
     * First holds the one-shot start-up sound task; the play button replaces it with a fresh Timer
     * for each slideshow.
     */
    Timer t=new Timer();
    
    /**
     * Fling limits for MyGestureDetector, in pixels, with velocity in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 20;
    private static final int SWIPE_MAX_OFF_PATH = 450;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;

    /**
     * Created with the activity on the main thread, so TimerTasks, which run on the Timer's own
     * thread, post their UI and sound work through it.
     */
    final Handler handler = new Handler();
    /**
     * Parallel to mImageId: entry i is the sound for picture i, so both arrays must keep the same
     * order and length.
     */
    private int[] mSoundId= {
    		R.raw.bearcub,
    		R.raw.camelcalf,
    		R.raw.catkitten,
    		R.raw.cowcalf,
    		R.raw.deerfawn,
    		R.raw.dogpuppy,
    		R.raw.donkeyfoal,
    		R.raw.duckduckling,
    		R.raw.eagleeaglet,
    		R.raw.elephantcalf,
    		R.raw.fishfingerling,
    		R.raw.foxcub,
    		R.raw.frogtadpole,
    		R.raw.giraffecalf,
    		R.raw.goatkid,
    		R.raw.goosegosling,
    		R.raw.henchick,
    		R.raw.hippocalf,
    		R.raw.horsefoal,
    		R.raw.kangaroojoey,
    		R.raw.lioncub,
    		R.raw.monkeyinfant,
    		R.raw.ostrichchick,
    		R.raw.owlowlet,
    		R.raw.pandacub,
    		R.raw.pigpiglet,
    		R.raw.rabbitbunny,
    		R.raw.rhinocalf,
    		R.raw.sheeplamb,
    		R.raw.sparrowchick,
    		R.raw.swancygnet,
    		R.raw.tigercub,
    		R.raw.whalecalf,
    		R.raw.zebrafoal
    };

   /**
    * Its length sets the gallery's item count and the navigation bounds.
    */
   private Integer[] mImageId = {
		   R.drawable.bearcub,
		   R.drawable.camelcalf,
		   R.drawable.catkitten,
		   R.drawable.cowcalf,
		   R.drawable.deerfawn,
		   R.drawable.dogpuppies,
		   R.drawable.donkeyfoal,
		   R.drawable.duckduckling,
		   R.drawable.eagleeaglet,
		   R.drawable.elephantcalf,
		   R.drawable.fishfingerling,
		   R.drawable.foxcub,
		   R.drawable.frogtadpole,
		   R.drawable.giraffecalf,
		   R.drawable.goatkid,
		   R.drawable.goosegosling,
		   R.drawable.henchick,
		   R.drawable.hippocalf,
		   R.drawable.horsefoal,
		   R.drawable.kangaroojoey,
		   R.drawable.lioncub,
		   R.drawable.monkeyinfant,
		   R.drawable.ostrichchick,
		   R.drawable.owlowlet,
		   R.drawable.pandacub,
		   R.drawable.pigpiglet,
		   R.drawable.rabbitbunny,
		   R.drawable.rhinocalf,
		   R.drawable.sheeplamb,
		   R.drawable.sparrowchick,
		   R.drawable.swancygnet,
		   R.drawable.tigercub,
		   R.drawable.whalecalf,
		   R.drawable.zebrafoal
    };
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        m_ctx = this;
        NoOfAnimals = mImageId.length;
        g = findViewById(R.id.gallery);
        
        g.setSpacing(5);
        g.setAdapter(new ImageAdapter(this));
        
		objImageView = findViewById(R.id.image1);
		// play the first animal's sound shortly after start-up
		 TimerTask startupSoundTask = new TimerTask() {  
			   public void run() {  
			      handler.post(new Runnable() {  
			                 public void run() {  
			                     try {  
			                     playSound(0);  
			                     } catch (Exception e) {  
			                     e.printStackTrace();  
			                     }  
			                  }  
			               });  
			            }  
			         };  
			      // Runs once, 1000 ms after start-up, and plays sound 0 without changing the
			      // large image.
			      t.schedule(startupSoundTask, 1000);
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
               
            	ResetPlayMode();
            	objImageView.setImageResource(mImageId[position]);
            	playSound(position);
            }
        });
        
        Button btnPrev = findViewById(R.id.prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	ResetPlayMode();
            	try{
        		// On the first item this gives -1, and the check skips it; the empty catch
        		// swallows any failure from selection or playback.
        		int i = g.getSelectedItemPosition() - 1;
        		if (i >= 0){
        		g.setSelection(i);
        		objImageView.setImageResource(mImageId[i]);
        		playSound(i);
        		}
            	}
            	catch(Exception e){
            		
            	}
            }
        });

        Button btnNext = findViewById(R.id.next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	ResetPlayMode();
        		int i = g.getSelectedItemPosition() + 1;
        		// At the last index, 33, i becomes 34, which is not below 34, so nothing happens.
        		if (NoOfAnimals >  i){
        		g.setSelection(i);
           		objImageView.setImageResource(mImageId[i]);
           		playSound(i);
        		}
            }
        });
        
        Button btnMute = findViewById(R.id.muteunmute);
        btnMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	isMute =!isMute;
            	if (isMute){
            		// The button image shows the current state; playSound reads isMute on each
            		// call.
            		btnMute.setBackgroundResource(R.drawable.muted);
            	} else{
            		btnMute.setBackgroundResource(R.drawable.unmuted);
            	}
            }
        });
       
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	
            	 boolean consumed = false;
                // The event counts as consumed only when the detector reports it handled, which
                // here comes from onFling returning true; a handled swipe also stops the
                // slideshow.
                if (gestureDetector.onTouchEvent(event)) {
                	ResetPlayMode();
                    consumed = true;
                }
                return consumed;
            }
        };
        btnplay = findViewById(R.id.playstop);
        btnplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	PlaymodeOn =!PlaymodeOn;
            	if (PlaymodeOn){
            		// A cancelled java.util.Timer cannot schedule again, so each slideshow needs a
            		// new one.
            		t = new Timer();
            		isTimerOn=true;
            		btnplay.setBackgroundResource(R.drawable.stop);
            		// slideshow: show the next animal every 8 seconds
            		TimerTask  slideshowTask = new TimerTask() {  
            			public void run() {  
            				handler.post(new Runnable() {  
            					public void run() {  
            						try {
            							 // Once playposition reaches NoOfAnimals, the next tick
            							 // resets play mode, which cancels this timer.
            							 if (playposition<NoOfAnimals)
            								 {
            								 	g.setSelection(playposition);
            								 	objImageView.setImageResource(mImageId[playposition]);
            								 	playSound(playposition);
            								 	playposition=playposition+1;
            								 }
            								else
            								{
            								 ResetPlayMode();
            								}

            								} catch (Exception e) {  
            									e.printStackTrace();  
            		  						}  
            		  					}  
            					});  
            				}  
            		};
            		// The first tick comes after 2 ms, then one every 8000 ms. Animal 33 shows at
            		// about 264 s and the reset comes at about 272 s.
            		t.schedule(slideshowTask, 2, 8000);
            	} else{
            		ResetPlayMode();
            	}
            }
        });
    }
    @Override
    public void onPause()
    {
    	// mp is still null if no sound has played yet; the empty catch absorbs that, and
    	// super.onPause still runs.
    	try{
    		ResetPlayMode();
    	    mp.stop();
    		mp.release();
    	}
    	catch(Exception e){}
    	super.onPause();
    	// Leaving the screen ends the activity rather than keeping it paused.
    	finish();
    }   
 
    private void ResetPlayMode(){
    	// Does nothing when no slideshow is running, so every manual navigation path can call it
    	// unconditionally.
    	if (isTimerOn){
    		t.cancel();
    		PlaymodeOn=false;
    		playposition=0;
    		isTimerOn=false;
			btnplay.setBackgroundResource(R.drawable.play);
		}
    }
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.appmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn;
		// "about" shows a dialog and "quit" finishes the activity; any other item returns false
		// and is left to the framework.
		switch (item.getItemId()) {
		case R.id.about:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("About me");
			alert.setMessage("Toddler's world is brought to you by Explore in Android");
			alert.show();
			bReturn = true;
			break;
		case R.id.quit:
			finish();
			bReturn = true;
			break;
		default:
			bReturn = false;
			break;

		}
		return bReturn;
	}
    
    /**
     * Items and ids are simply the positions, so a gallery position is used directly as an index
     * into mImageId and mSoundId.
     */
    public class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;


        public ImageAdapter(Context c) {
            mContext = c;
            // The TypedArray is recycled right after the one resource id is read, defaulting to 0
            // if the attribute is absent.
            TypedArray a = obtainStyledAttributes(R.styleable.test);
            mGalleryItemBackground = a.getResourceId(R.styleable.test_android_galleryItemBackground, 0);
            a.recycle();
        }

        public int getCount() {
            return mImageId.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built for every call; convertView is not reused.
            ImageView i = new ImageView(mContext);

            i.setImageResource(mImageId[position]);
            // Converts 85 dp to pixels. At density 1.5 this is 127.5, which truncates to a
            // 127-pixel square.
            final float scale = m_ctx.getResources().getDisplayMetrics().density;
            i.setLayoutParams(new Gallery.LayoutParams((int)(85 * scale),(int) (85 * scale)));
            return i;
        }
    }
    
    /**
     * Stops and releases the previous player and creates a new one for the given index. The first
     * call finds mp null; the empty catch absorbs that. When muted, nothing happens and any sound
     * already playing keeps going.
     */
    private void playSound(int soundposition){        
           if (!(isMute)){

			try{
				mp.stop();
				mp.release();
			}
			catch(Exception e){}

			// soundposition must lie between 0 and 33, the same index as the picture being shown.
			mp = MediaPlayer.create(m_ctx, mSoundId[soundposition]);
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mp.start();
        }
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Lets swipes anywhere on the activity move between animals; gestureListener also stops the
        // slideshow, as other manual navigation does.
        if (gestureListener.onTouch(null, ev))
            return true;
        else
            return false;
    }
    
    /**
     * Turns horizontal flings into previous or next navigation and reports them handled so the
     * touch listener stops the slideshow.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling drifting more than 450 px vertically is not treated as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                {
                    return false;
                }
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
                { int i = g.getSelectedItemPosition();
                    int j = mImageId.length-1;
                    if (j > i){
            	    	g.setSelection(g.getSelectedItemPosition()+1);
            	    	objImageView.setImageResource(mImageId[ g.getSelectedItemPosition()]);
                    }
            	    playSound(g.getSelectedItemPosition());
                    return true;
                }  
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
                {
                	// An exception from moving back or setting the image is absorbed, and the
                	// sound for whatever is then selected still plays.
                	try{
            	    g.setSelection(g.getSelectedItemPosition()-1);
           	    	objImageView.setImageResource(mImageId[ g.getSelectedItemPosition()]);
                	}
                	catch(Exception e){}
            	    playSound(g.getSelectedItemPosition());
                    return true;
                } 
            } catch (Exception e) 
            {
            }
            // Reached for slow, short or off-path flings and when the outer catch absorbs an
            // exception, so the event is not consumed.
            return false;
        }
    }
 
    
	}
