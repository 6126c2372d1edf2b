/*
 * Turns the camera flash into a torch that either stays lit or strobes, driven by a
 * slide-to-toggle bar, two checkboxes and an interval slider. The UI listeners write the shared
 * fields onoffCheck, blinkerCheck, isDouble and blinkerTimeInterval. A background AsyncTask loop
 * reads those fields and drives the synchronized lightOn and lightOff. onResume opens the camera
 * and starts a fresh loop, while onPause stops it, turns the flash off, releases the camera and
 * saves the settings that onCreate reads back. A device without a flash, or a camera exception,
 * replaces the screen with an overlay and a toast.
 */
package oops.nightlight2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	private Camera camera;
	/**
	 * Set by cameraOpen; this one parameters object is changed and written back on every on/off
	 * call, and pList holds the flash modes it reports as supported.
	 */
	private Camera.Parameters p;
	List<String> pList;

	private boolean onoffCheck;
	/**
	 * Volatile because the background loop polls it; it is set by onPause, the back key and
	 * showWhiteScreen, and cleared by onResume.
	 */
	private volatile boolean isExit;
	private boolean blinkerCheck;
	private boolean isDouble;
	private boolean lightCheck;
	/**
	 * Slider value from 0 to 100, used as tens of milliseconds of pause per loop step, so the
	 * default 50 gives 500 ms.
	 */
	private int blinkerTimeInterval;

	/**
	 * Volatile so a running loop sees promptly that a newer task has replaced it.
	 */
	private volatile LightThread thread;
	private CheckBox strobeonoff;
	private CheckBox strobex1x2;
	private SeekBar mUnlockBar;
	private SeekBar mInterval;

	/**
	 * True from onPause until the next onResume.
	 */
	private boolean isOnExiting = false;
	int backupInterval;
	Window win;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		win=getWindow();
		win.setContentView(R.layout.activity_main);//添加新的View（代替ContentView）
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE); 
		blinkerTimeInterval = pref.getInt("interval", 50);
		
		blinkerCheck = pref.getBoolean("blinkercheck", false);
		onoffCheck = pref.getBoolean("onoffcheck", false);
		lightCheck = pref.getBoolean("lightcheck", false);
		isExit = pref.getBoolean("isexit", false);
		isDouble = pref.getBoolean("isdouble", false);
		// Must run after the fields above are loaded, because it seeds the checkboxes and slider
		// positions from them.
		setGUIAndListener();

		PackageManager pm = getPackageManager();
		boolean cameraSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean cameraFlashSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		// A device lacking either feature gets the overlay at once.
		if(!cameraSupport || !cameraFlashSupport){ 
			showWhiteScreen();
		} 
		
		String[] items = {"Privacy Policy"};		
		// A one-row list for the dialog; the holder is cached in the row's tag so a recycled row
		// skips findViewById.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.list_row, items) {
			ViewHolder holder;
			class ViewHolder {
				TextView title;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_row, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(items[position]);
				return convertView;
			}
		};
		
		final ImageView threedotbutton = (ImageView) findViewById(R.id.threedotbutton);
		threedotbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								String url = "https://docs.google.com/document/d/example-privacy-policy";
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								startActivity(i);
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.getWindow().setGravity(Gravity.CENTER);
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
		});
	}

	void showWhiteScreen(){
		// Setting isExit also stops the background loop. The overlay is skipped from a pause until
		// the next resume, and the loop's thread hands it to the UI thread.
		isExit = true;
		if(Looper.myLooper() != Looper.getMainLooper()){
			runOnUiThread(new Runnable() {
				public void run() {
					showWhiteScreen();
				}
			});
			return;
		}
		if(!isOnExiting){
			String message = getResources().getString(R.string.nomodulemessage2);
			Context context = getApplicationContext();
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, message, duration);
			toast.show();
			LinearLayout in = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nomodule, null);        
			LinearLayout.LayoutParams paramlinear=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// addContentView lays the full-size layout over the existing content rather than
			// replacing it.
			win.addContentView(in,paramlinear);//添加新的View
		}
	}
	void setGUIAndListener(){
		strobeonoff = (CheckBox)findViewById(R.id.strobeonoff);
		strobeonoff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					blinkerCheck = true;
				}else{
					blinkerCheck = false;
				}
			}
		});
		// Restores the saved state after the listener is attached, so the field and the box stay
		// in step.
		strobeonoff.setChecked(blinkerCheck);

		strobex1x2 = (CheckBox)findViewById(R.id.strobex1x2);
		strobex1x2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isDouble = true;
				}else{
					isDouble = false;
				}
			}
		});
		strobex1x2.setChecked(isDouble);

		mUnlockBar = (SeekBar)findViewById(R.id.seekBar1); //key control

		mUnlockBar.setThumbOffset(10);
		mUnlockBar.setMax(100);
		// Called before the listener is attached, so this restore adds nothing to dragCounter.
		if(onoffCheck){
			mUnlockBar.setProgress(mUnlockBar.getMax());
		}

		mUnlockBar.setClickable(true);
		// Toggle gesture: it needs at least 6 progress changes and a release at 70 or more to turn
		// on, or below 30 to turn off. For example, if a drag starts at 0 and its first change is
		// already 80, as with a tap, goBack is set and the thumb snaps back to 0. A release
		// between 30 and 69 also snaps back to the side isOn records. Only starts at exactly 0 or
		// 100 are checked for such jumps.
		mUnlockBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			int dragCounter = 0;      
			int startPoint = 0;
			boolean goBack = false;
			boolean isOn = onoffCheck;
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				dragCounter = dragCounter + 1;
				if(startPoint == 0 && dragCounter == 1){ //start left
					if (progress >= 50){  
						goBack = true;
					}
				}
				if(startPoint == 100 && dragCounter == 1){ //start right
					if (progress <= 50){   
						goBack = true;
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				startPoint= seekBar.getProgress();
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				int endPoint = seekBar.getProgress();
				if(dragCounter >= 6 && endPoint >= 70 && !goBack){
					isOn=true;
					seekBar.setProgress(seekBar.getMax());
					seekBar.setFocusable(false);
					// Switches the flash at once; onoffCheck then tells the loop to keep it steady
					// or strobe it.
					lightOn();
					onoffCheck = true;
				}else if(dragCounter >= 6 && endPoint < 30 && !goBack){
					isOn=false;
					seekBar.setProgress(0);
					seekBar.setFocusable(false);
					lightOff();
					onoffCheck = false;
				}else{
					if(isOn){
						seekBar.setProgress(seekBar.getMax());
					}else{
						seekBar.setProgress(0);
					}
				}
				// Reset after the setProgress calls above, because those also fire
				// onProgressChanged and would otherwise count toward the next gesture.
				goBack = false;
				dragCounter=0;
			}
		});

		mInterval = (SeekBar)findViewById(R.id.frequency_slider); 
		mInterval.setThumbOffset(10);
		mInterval.setMax(100);
		mInterval.setProgress(blinkerTimeInterval);
		mInterval.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// Committed only on release, so the loop sees one final value rather than every tick.
			public void onStopTrackingTouch(SeekBar seekBar) {
				blinkerTimeInterval = seekBar.getProgress();
			}

		});
	}
	void cameraOpen(){
		try {
			camera = Camera.open();
			p = camera.getParameters();
			pList = p.getSupportedFlashModes();
		} catch (Exception e) {
			showWhiteScreen();
		}
		finally {
			// Parameters are written and the preview started only when both open and getParameters
			// succeeded; after a failure camera may be null, so later on/off calls throw and land
			// in their catch.
			if(camera != null && p != null){
				camera.setParameters(p);
				camera.startPreview();
			}
		}
	}
	/**
	 * Synchronized so the UI thread and the loop cannot interleave a mode change with its write.
	 * The torch mode is preferred, with FLASH_MODE_ON as the fallback.
	 */
	synchronized void lightOn(){
		try {
			if(pList.contains(Camera.Parameters.FLASH_MODE_TORCH)){//need hardware support
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}else{
				p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
			camera.setParameters(p);
		} catch (Exception e) {
			showWhiteScreen();
		}
		finally {
			// Set in finally, so after a failed attempt the loop's stay branch still treats the
			// light as on and does not retry.
			lightCheck = true;
		}
	}
	synchronized void lightOff(){
		try {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
		} catch (Exception e) {
			showWhiteScreen();
		}
		finally {
			lightCheck = false;  
		}
	}
	protected void onStop() {
		super.onStop();
	}
	public void onStart() {
		super.onStart();
	}
	public void onRestart() {
		super.onRestart();
	}
	public void onDestroy() {
		super.onDestroy();
	}
	public void onResume() {
		super.onResume();
		// Cleared so the new task keeps looping and a failing camera shows the overlay again. A fresh
		// task is needed on each resume because an AsyncTask instance can only execute once.
		isExit = false;
		isOnExiting = false;
		cameraOpen();
		thread = new LightThread();
		thread.execute();
	}
	/**
	 * One strobe or hold loop per resume; its String result is an empty string that nothing reads.
	 */
	class LightThread extends AsyncTask<String, String, String> {
		/**
		 * Picks the next strobe step: true means the next step turns the flash off.
		 */
		private boolean switchVar;
		protected void onPreExecute() {
			switchVar = true;
		}
		protected String doInBackground(String... arg0) {
			// The loop ends through the isExit returns, or once a newer task has replaced it, so every
			// branch re-checks isExit before touching the camera again.
			while(true){
				if(thread != this)return "";
				// Strobe timing: with interval 50, one cycle is off 50 ms plus 500 ms, then on 40
				// ms plus 500 ms, 1090 ms in total. Double mode adds off, on and off at 40 ms each
				// after the on step, giving 1210 ms.
				if (blinkerCheck && onoffCheck){
					if(switchVar){
						if(isExit)return "";
						lightOff();
						try {
							Thread.sleep(50);//light off time
						} catch (InterruptedException e) {}
						switchVar = false;
					}else{
						if(isExit)return "";
						lightOn();
						try {
							Thread.sleep(40);//light on time
						} catch (InterruptedException e) {}
						switchVar = true;
						if(isDouble){
							lightOff();
							try {
								Thread.sleep(40);//light off time
							} catch (InterruptedException e) {}
							if(isExit)return "";
							lightOn();
							try {
								Thread.sleep(40);//light on time
							} catch (InterruptedException e) {}
							if(isExit)return "";
							lightOff();
							try {
								Thread.sleep(40);//light off time
							} catch (InterruptedException e) {}
							if(isExit)return "";
						}
					}
				}else{ //stay
					if(isExit)return "";
					// A strobe that was stopped after an off step leaves lightCheck false, so this
					// restores a steady light. When the toggle is off, nothing is done here, since
					// the slider already called lightOff.
					if(!lightCheck && onoffCheck){
						lightOn();
					}
				}
				try {
					Thread.sleep(blinkerTimeInterval * 10);//strobe time
				} catch (InterruptedException e) {}
			}
		}
		protected void onProgressUpdate(String... progress) {
		}
		protected void onPostExecute(String result) {
		}
		@Override
		protected void onCancelled(){
		}
	}
	public void onPause() {
		super.onPause();
		// Flags are set first, so the loop's next check returns and a failure in the lightOff
		// below shows no overlay.
		isOnExiting = true;
		isExit = true;
		lightOff();
		if(camera != null){
			camera.release(); 
			// Nulled after release, so the null check guards a repeated pause.
			camera = null;
		}
		SharedPreferences pref = getSharedPreferences("SaveSate", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("interval", blinkerTimeInterval);
		edit.putBoolean("blinkercheck", blinkerCheck);
		edit.putBoolean("onoffcheck", onoffCheck);
		edit.putBoolean("lightcheck", lightCheck);
		edit.putBoolean("isexit", isExit);
		edit.putBoolean("isdouble", isDouble);
		// commit writes synchronously, so the values are stored before the activity can be killed;
		// its success result is ignored.
		edit.commit();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK :
			isExit = true;
			this.finish();
			break;
		default:
			break;
		}
		// The super call still runs, so default back handling follows finish.
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// These two ids are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST  , Menu.NONE, getString(R.string.rate));
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, getString(R.string.recommend));
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case Menu.FIRST:
			// startActivity throws when no installed app handles the market: scheme; the catch
			// shows a toast instead.
			try {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=oops.nightlight2"));
				startActivity(marketLaunch);
			} catch (Exception e) {
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, getString(R.string.nolink), duration);
				toast.show();        		
			}
			return true;
		case Menu.FIRST+1:
			try {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://search?q=pub:SampleDev"));
				startActivity(marketLaunch);
			} catch (Exception e) {
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, getString(R.string.nolink), duration);
				toast.show();        		
			}
			return true;
		}
		// Returning false lets other handlers process any item not listed.
		return false;
	}
}
