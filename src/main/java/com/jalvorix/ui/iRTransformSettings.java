/*
 * Builds the transform settings overlay from a layout and binds each control to fields of the
 * shared iRAppData. The controls are a transparency slider for the foreground alpha, aspect-lock
 * and snap-to-edge toggles, horizontal and vertical flip buttons, and a scrolling row of eighteen
 * blend-mode buttons. Each control starts from the app data when constructed and writes back to it
 * as it changes, then notifies mDelegate if one is set. Blend-mode selection is exclusive and
 * tracked by mCurrentSelection, which the first layout pass uses to scroll the chosen mode into
 * view. Tapping the transparent area outside the panel asks the delegate to close the overlay.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.gpuutil.iRGLUtil;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;
import com.jalvorix.views.iRInfoView;

public class iRTransformSettings extends iRSettingsView {
	/**
	 * Set on the first layout so that the scroll-into-view adjustment runs once per instance;
	 * later layouts leave the user's scroll position alone.
	 */
	private boolean mScrolled = false;
	/**
	 * Slot in mBlendModeButtons of the lit button, or -1 only until the constructor makes the
	 * first selection.
	 */
	private int mCurrentSelection;
	/**
	 * Indexed by the value iRGLUtil.convertBlendModeToInt returns for a mode, so each button's
	 * slot below must agree with that mapping; slot i also takes its icon from mBlendThumbs[i].
	 */
	private iRBlendModeButton[] mBlendModeButtons = new iRBlendModeButton[18];

	public iRTransformSettings(Context context) {
		this(context, null);
	}

	public iRTransformSettings(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view with attachToRoot true, so the findViewById calls below search
		// the inflated children.
		inflater.inflate(R.layout.transform_settings_view, this, true);

		// The transparent area is a dismiss target: a tap hands closing to the delegate rather
		// than removing anything here.
		final View transparentView = findViewById(R.id.transformSettingsTransparentView);
		transparentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDelegate != null) mDelegate.settingsDone();
			}
		});

		SeekBar transparencyBar = (SeekBar)findViewById(R.id.transparencySeekBar);
		// The slider shows transparency, the inverse of alpha as a percentage: alpha 0.75 gives
		// progress 25. The cast truncates, so alpha 0.755 gives 75 and therefore progress 25.
		transparencyBar.setProgress(100 - (int)(iRAppData.getAppData().getBlendInfo().getAlpha() * 100));
		// The listener is attached after the initial setProgress, so seeding the slider neither
		// writes alpha back nor notifies anyone.
		transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Only the end of a drag is reported as a committed change; intermediate
					// values go through settingsChanging below.
					if (mDelegate != null) mDelegate.settingsChanged();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Alpha is written on every step, so the app data is already current while
					// dragging: progress 25 stores 0.75, progress 100 stores 0 and progress 0
					// stores 1.
					iRAppData.getAppData().getBlendInfo().setAlpha(1.0f - (float) progress / 100.0f);
					if (mDelegate != null) mDelegate.settingsChanging();
				}
		});

		final ToggleButton aspectLockButton = (ToggleButton)findViewById(R.id.aspectLockButton);
		aspectLockButton.setChecked(iRAppData.getAppData().mAspectLocked);
		aspectLockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A ToggleButton flips its checked state before its click listener runs, so
				// isChecked already gives the new state; the snap toggle below relies on the same
				// order.
				iRAppData.getAppData().mAspectLocked = aspectLockButton.isChecked();
				if(iRAppData.getAppData().mAspectLocked) {
					iRInfoView.showInfo("Foreground aspect locked");
				} else {
					iRInfoView.showInfo("Foreground aspect unlocked");
				}
			}
		});
		
		final ToggleButton snapToEdgeButton = (ToggleButton)findViewById(R.id.snapToEdgeButton);
		snapToEdgeButton.setChecked(iRAppData.getAppData().mSnapToEdge);
		snapToEdgeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iRAppData.getAppData().mSnapToEdge = snapToEdgeButton.isChecked();
				if(iRAppData.getAppData().mSnapToEdge) {
					iRInfoView.showInfo("Snap to edge ON");
				} else {
					iRInfoView.showInfo("Snap to edge OFF");
				}
			}
		});
		
		Button flipHorizontalButton = (Button)findViewById(R.id.flip_h_button);
		flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is inverted first and only then is the activity asked to apply the
				// flip, so the activity sees the updated flags; two presses restore the original
				// orientation.
				iRAppData.getAppData().mFlipFGHorizontal = !iRAppData.getAppData().mFlipFGHorizontal;
				MainActivity.getActivity().flipForegroundImage();
			}
		});
		Button flipVerticalButton = (Button)findViewById(R.id.flip_v_button);
		flipVerticalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iRAppData.getAppData().mFlipFGVertical = !iRAppData.getAppData().mFlipFGVertical;
				MainActivity.getActivity().flipForegroundImage();
			}
		});
		
		iRBlendModeButton normalView = (iRBlendModeButton)findViewById(R.id.iconBlendNormal);
		// Every blend button below repeats the same three steps: set its thumbnail, store it in
		// its slot, and select its mode on click.
		normalView.setIcon(iRAppData.getAppData().mBlendThumbs[0]);
		mBlendModeButtons[0] = normalView;
		normalView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clicks are ignored while no delegate is set, so the mode cannot change before
				// the owning controller has wired itself up.
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeNormal, true);
			}
		});
		
		iRBlendModeButton multView = (iRBlendModeButton)findViewById(R.id.iconBlendMultiply);
		multView.setIcon(iRAppData.getAppData().mBlendThumbs[1]);
		mBlendModeButtons[1] = multView;
		multView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeMultiply, true);
			}
		});
		
		iRBlendModeButton screenView = (iRBlendModeButton)findViewById(R.id.iconBlendScreen);
		screenView.setIcon(iRAppData.getAppData().mBlendThumbs[2]);
		mBlendModeButtons[2] = screenView;
		screenView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeScreen, true);
			}
		});
		
		iRBlendModeButton overlayView = (iRBlendModeButton)findViewById(R.id.iconBlendOverlay);
		overlayView.setIcon(iRAppData.getAppData().mBlendThumbs[3]);
		mBlendModeButtons[3] = overlayView;
		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeOverlay, true); 
			}
		});
		
		iRBlendModeButton darkenView = (iRBlendModeButton)findViewById(R.id.iconBlendDarken);
		darkenView.setIcon(iRAppData.getAppData().mBlendThumbs[4]);
		mBlendModeButtons[4] = darkenView;
		darkenView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeDarken, true); 
			}
		});
		
		iRBlendModeButton lightenView = (iRBlendModeButton)findViewById(R.id.iconBlendLighten);
		lightenView.setIcon(iRAppData.getAppData().mBlendThumbs[5]);
		mBlendModeButtons[5] = lightenView;
		lightenView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeLighten, true);
			}
		});
		
		iRBlendModeButton colorDodgeView = (iRBlendModeButton)findViewById(R.id.iconBlendColorDodge);
		colorDodgeView.setIcon(iRAppData.getAppData().mBlendThumbs[6]);
		mBlendModeButtons[6] = colorDodgeView;
		colorDodgeView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeColorDodge, true);
			}
		});
		
		iRBlendModeButton colorBurnView = (iRBlendModeButton)findViewById(R.id.iconBlendColorBurn);
		colorBurnView.setIcon(iRAppData.getAppData().mBlendThumbs[7]);
		mBlendModeButtons[7] = colorBurnView;
		colorBurnView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeColorBurn, true);
			}
		});
		
		iRBlendModeButton softLightView = (iRBlendModeButton)findViewById(R.id.iconBlendSoftLight);
		softLightView.setIcon(iRAppData.getAppData().mBlendThumbs[8]);
		mBlendModeButtons[8] = softLightView;
		softLightView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeSoftLight, true);
			}
		});
		
		iRBlendModeButton hardLightView = (iRBlendModeButton)findViewById(R.id.iconBlendHardLight);
		hardLightView.setIcon(iRAppData.getAppData().mBlendThumbs[9]);
		mBlendModeButtons[9] = hardLightView;
		hardLightView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeHardLight, true);
			}
		});
		
		iRBlendModeButton differenceView = (iRBlendModeButton)findViewById(R.id.iconBlendDifference);
		differenceView.setIcon(iRAppData.getAppData().mBlendThumbs[10]);
		mBlendModeButtons[10] = differenceView;
		differenceView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeDifference, true);
			}
		});
		
		iRBlendModeButton exclusionView = (iRBlendModeButton)findViewById(R.id.iconBlendExclusion);
		exclusionView.setIcon(iRAppData.getAppData().mBlendThumbs[11]);
		mBlendModeButtons[11] = exclusionView;
		exclusionView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeExclusion, true);
			}
		});
		
		iRBlendModeButton hueView = (iRBlendModeButton)findViewById(R.id.iconBlendHue);
		hueView.setIcon(iRAppData.getAppData().mBlendThumbs[12]);
		mBlendModeButtons[12] = hueView;
		hueView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeHue, true);
			}
		});
		
		iRBlendModeButton saturationView = (iRBlendModeButton)findViewById(R.id.iconBlendSaturation);
		saturationView.setIcon(iRAppData.getAppData().mBlendThumbs[13]);
		mBlendModeButtons[13] = saturationView;
		saturationView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeSaturation, true);
			}
		});
		
		iRBlendModeButton colorView = (iRBlendModeButton)findViewById(R.id.iconBlendColor);
		colorView.setIcon(iRAppData.getAppData().mBlendThumbs[14]);
		mBlendModeButtons[14] = colorView;
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeColor, true); 
			}
		});
		
		iRBlendModeButton luminosityView = (iRBlendModeButton)findViewById(R.id.iconBlendLuminosity);
		luminosityView.setIcon(iRAppData.getAppData().mBlendThumbs[15]);
		mBlendModeButtons[15] = luminosityView;
		luminosityView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModeLuminosity, true); 
			}
		});
		
		iRBlendModeButton plusDarkerView = (iRBlendModeButton)findViewById(R.id.iconBlendPlusDarker);
		plusDarkerView.setIcon(iRAppData.getAppData().mBlendThumbs[16]);
		mBlendModeButtons[16] = plusDarkerView;
		plusDarkerView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModePlusDarker, true);
			}
		});
		
		iRBlendModeButton plusLighterView = (iRBlendModeButton)findViewById(R.id.iconBlendPlusLighter);
		plusLighterView.setIcon(iRAppData.getAppData().mBlendThumbs[17]);
		mBlendModeButtons[17] = plusLighterView;
		plusLighterView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mDelegate != null) blendModeSelected(iRBlendMode.kBlendModePlusLighter, true);
			}
		});
		
		// Starting from -1 makes the first blendModeSelected call always differ from the current
		// selection, so it lights the stored mode's button without trying to switch off a previous
		// one.
		mCurrentSelection = -1;
		blendModeSelected(iRAppData.getAppData().getBlendInfo()._blendMode, false);
		mBlendModeButtons[mCurrentSelection].turnOn(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Runs on the first layout pass only, once child positions are known; in the constructor
		// getX and getWidth would still be zero.
		if(!mScrolled) {
			mScrolled = true;

			// Scroll so that the selected blend mode is visible
			HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.blendModeScrollView);
			// getX is the button's offset within its parent row, that is, its position with the
			// scroll at zero.
			final float selectedButtonX = mBlendModeButtons[mCurrentSelection].getX();
			final float selectedButtonW = mBlendModeButtons[mCurrentSelection].getWidth();

			// Scrolls by just the overshoot so the button's right edge meets this view's right
			// edge: a button at x 900 and width 100 in a 720-wide view scrolls by 280. A fully
			// visible button causes no scroll.
			if(selectedButtonX + selectedButtonW > getWidth()) {
				scrollView.scrollBy((int)(selectedButtonX + selectedButtonW - getWidth()), 0);
			}
		}
	}

	private void blendModeSelected(iRBlendMode blendMode, boolean postEvents) {
		// The returned int doubles as the button's slot in mBlendModeButtons.
		final int index = iRGLUtil.convertBlendModeToInt(blendMode);
		// Picking the mode that is already lit does nothing: no button change, no write to the app
		// data and no notification.
		if(mCurrentSelection != index) {
			// The guard covers the very first selection, when no button is lit yet.
			if(mCurrentSelection >= 0)
				mBlendModeButtons[mCurrentSelection].turnOn(false);
			mCurrentSelection = index;
			mBlendModeButtons[mCurrentSelection].turnOn(true);

			// The new mode is stored before settingsChanged is sent, so the delegate already sees
			// it when it reacts.
			iRAppData.getAppData().getBlendInfo().setBlendMode(blendMode);
			if(mDelegate != null) {
				mDelegate.settingsChanged();
			}
		}
	}

	@Override
	protected int getPanelHeight() {
		// Height of the panel child alone, taken from its last layout, so it reads zero before the
		// first layout pass.
		View panel = findViewById(R.id.transformSettingsPanel);
		return panel.getHeight();
	}
};
