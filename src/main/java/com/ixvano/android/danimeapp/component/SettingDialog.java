/*
 * Builds and shows the playback settings dialog. It covers continuous play, auto skip, background
 * playback, fast-forward and rewind seek times, and a quality choice when streaming. create
 * inflates the layout, reads current values from PreferenceHelper and the passed setting objects,
 * and wires each spinner so its selection lands in a field. On OK it compares every control with
 * the value captured when the dialog opened, saves and reports only what changed through
 * OnEventListener, and bundles the changes into a SettingParameter for an analytics event. Cancel
 * and back-dismiss both report onCancel, and the dialog is already shown and resized when create
 * returns it.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.analytics.SettingChangeEvent.SettingParameter;
import com.ixvano.android.danimeapp.analytics.SettingChangeEvent.SettingParameter.QualityParameter;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.presentation.settings.ContentQuality;
import com.ixvano.android.danimeapp.presentation.settings.QualitySetting;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSetting;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import unnamed.ViewInflaterKt;

public class SettingDialog extends ResizableDialog {
  private final Activity mActivity;
  /**
   * While false, the quality row stays hidden and qualitySetting is never touched, which is what
   * lets create run with a null qualitySetting.
   */
  private boolean mStreaming;
  /**
   * Set only by the quality spinner's selection listener and read on OK, so that listener must
   * have fired before OK is pressed.
   */
  private QualitySettingDefinition mCheckedQuality;
  /**
   * Used only for the highest-quality label and may be null.
   */
  private ContentQuality mContentQuality;
  /**
   * Set only by the fast-forward spinner's listener and read on OK.
   */
  private SeekTimeSettingDefinition mSelectedFastforward;
  /**
   * Set only by the rewind spinner's listener and read on OK.
   */
  private SeekTimeSettingDefinition mSelectedRewind;

  public SettingDialog(final Activity activity, final boolean streaming,
      final ContentQuality contentQuality) {
    mActivity = activity;
    mStreaming = streaming;
    mContentQuality = contentQuality;
  }

  /**
   * With this constructor mStreaming stays false and mContentQuality null, so no quality row is
   * built.
   */
  public SettingDialog(final Activity activity) {
    mActivity = activity;
  }

  public Dialog create(QualitySetting qualitySetting, SeekTimeSetting fastforwardSeekTimeSetting, SeekTimeSetting rewindSeekTimeSetting, OnEventListener onEventListener) {
    View settingsView = ViewInflaterKt.inflateView(mActivity, R.layout.dialog_settings, null);
    Switch contTextSwitch = settingsView.findViewById(R.id.switch_cont);
    Switch autoSkipSwitch = settingsView.findViewById(R.id.switch_auto_skip);
    Switch bgPlaybackSwitch = settingsView.findViewById(R.id.switch_bgplayback);

    PreferenceHelper prefHelper = new PreferenceHelper(mActivity);

    // Stays -1 when not streaming. On OK it is never compared in that case, because the comparison
    // is guarded by mStreaming.
    int initialCheckedQualityValue = -1;
    if (mStreaming == true) {
      QualitySettingDefinition checkedQuality = qualitySetting.load();

      setQualityList(settingsView, checkedQuality);

      setHighestQuality(settingsView);
      initialCheckedQualityValue = checkedQuality.getIntValue();
    }

    CastContext castContext = CastUtils.getCastContext();
    // The background playback switch is made visible only when there is no cast context or no
    // connected cast session. Otherwise it keeps the visibility from the layout.
    if (castContext == null || castContext.getCastState() != CastState.CONNECTED) {
      bgPlaybackSwitch.setVisibility(View.VISIBLE);
    }

    SeekTimeSettingDefinition selectedFastforward = fastforwardSeekTimeSetting.load();
    setFastforwardSeekTimeList(settingsView, selectedFastforward);
    final int initialFastforwardSeekTimeValue =
            selectedFastforward.getSeekTimeMilliSeconds();

    SeekTimeSettingDefinition selectedRewind = rewindSeekTimeSetting.load();
    setRewindSeekTimeList(settingsView, selectedRewind);
    final int initialRewindSeekTimeValue = selectedRewind.getSeekTimeMilliSeconds();


    boolean contSwitchChecked = !prefHelper.loadBoolean("contoff", false);
    contTextSwitch.setChecked(contSwitchChecked);
    boolean autoSkipSwitchChecked = prefHelper.loadBoolean("opskip", false);
    autoSkipSwitch.setChecked(autoSkipSwitchChecked);
    // Background playback counts as on when it was never saved.
    boolean bgPlaybackChecked = prefHelper.loadBoolean("bgplayback", true);
    bgPlaybackSwitch.setChecked(bgPlaybackChecked);

    // Effectively-final copy so the anonymous OK listener can capture it.
    final int finalInitialCheckedQualityValue = initialCheckedQualityValue;

    AlertDialog alertDialog = new DialogBuilder(mActivity)
            .setView(settingsView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Changes are measured against the values captured when the dialog opened, not
                // against the preferences as they are now.
                boolean contIsChanged = contSwitchChecked != contTextSwitch.isChecked();
                boolean bgplayIsChanged = bgPlaybackChecked != bgPlaybackSwitch.isChecked();
                // Both keys are rewritten when either one changed, and a single onCheckedChanged
                // reports both states.
                if (contIsChanged || bgplayIsChanged) {
                  prefHelper.save("contoff", !contTextSwitch.isChecked());
                  prefHelper.save("bgplayback", bgPlaybackSwitch.isChecked());
                  onEventListener.onCheckedChanged(
                      contTextSwitch.isChecked(), bgPlaybackSwitch.isChecked());
                }

                // Auto skip is not saved here; only the listener is told.
                boolean autoSkipIsChanged = autoSkipSwitchChecked != autoSkipSwitch.isChecked();
                if (autoSkipIsChanged) {
                  onEventListener.onAutoSkipChanged(autoSkipSwitch.isChecked());
                }

                // Compared by milliseconds, so picking another entry with the same millisecond
                // value counts as unchanged.
                boolean selectedFastforwardIsChanged = initialFastforwardSeekTimeValue != mSelectedFastforward.getSeekTimeMilliSeconds();
                if(selectedFastforwardIsChanged) {
                  fastforwardSeekTimeSetting.save(mSelectedFastforward);
                  onEventListener.onFastforwardSeekTimeChanged(mSelectedFastforward);
                }

                boolean selectedRewindIsChanged = initialRewindSeekTimeValue != mSelectedRewind.getSeekTimeMilliSeconds();
                if(selectedRewindIsChanged) {
                  rewindSeekTimeSetting.save(mSelectedRewind);
                  onEventListener.onRewindSeekTimeChanged(mSelectedRewind);
                }

                // mStreaming is tested first so that mCheckedQuality and the -1 placeholder are
                // never compared when not streaming.
                boolean highQualitySettingIsChanged =
                    mStreaming && (finalInitialCheckedQualityValue != mCheckedQuality.getIntValue());
                if (highQualitySettingIsChanged) {
                  qualitySetting.save(mCheckedQuality);
                  onEventListener.onQualityChanged(mCheckedQuality);

                } else {
                  // onCancel runs whenever quality did not change, even if other settings were
                  // saved above. A listener therefore cannot read onCancel as "nothing changed".
                  onEventListener.onCancel();
                }

                // Each changed setting adds its own field, with switches encoded as "1" for on and
                // "0" for off. For example, turning only auto skip on sets just the autoskip field
                // to "1".
                SettingParameter settingParameter = new SettingParameter();
                if (contIsChanged) {
                  settingParameter.setAutoplayState(
                     contTextSwitch.isChecked() ? "1" : "0"
                  );
                }
                if (autoSkipIsChanged) {
                  settingParameter.setAutoskipState(
                     autoSkipSwitch.isChecked() ? "1" : "0"
                  );
                }
                if (bgplayIsChanged) {
                  // Called in addition to the onCheckedChanged call above, which already reported
                  // the same switch.
                  onEventListener.onBgPlaybackChanged(bgPlaybackSwitch.isChecked());
                  settingParameter.setBgplayState(
                     bgPlaybackSwitch.isChecked() ? "1" : "0"
                  );
                }
                if (highQualitySettingIsChanged) {
                  // The network label depends only on whether a mobile network is available.
                  String networkType = Network.getInstance().isAvailableMobile() ? "SIM" : "Wi-Fi";
                  QualityParameter qualityParameter = new QualityParameter(mCheckedQuality.toEventParameter(), networkType, "streaming");
                  settingParameter.setQualityParameter(qualityParameter);
                }
                if (selectedFastforwardIsChanged) {
                  settingParameter.setFastforwardSetting(mSelectedFastforward.seekTimeToFAStringForFfwd());
                }
                if (selectedRewindIsChanged) {
                  settingParameter.setRewindSetting(mSelectedRewind.seekTimeToFAStringForRew());
                }
                // The analytics event is sent only if at least one field was set.
                if (settingParameter.hasAnySetting()) {
                  onEventListener.sendFAEventChangeSetting(settingParameter);
                }
              }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onEventListener.onCancel();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Reached when the dialog is cancelled rather than closed with a button, and
                // reported the same way as the Cancel button.
                onEventListener.onCancel();
              }
            })
            .create();

    // The dialog is shown first, then resized.
    new DialogWrapper(alertDialog).showDialogOn(mActivity);
    resize(mActivity, alertDialog);
    return alertDialog;
  }

  /**
   * Passes no quality setting. This works only on an instance where mStreaming is false, because
   * the streaming path calls qualitySetting.load().
   */
  public Dialog create(SeekTimeSetting fastforward, SeekTimeSetting rewind, OnEventListener onEventListener) {
    return create(null, fastforward, rewind, onEventListener);
  }

  /**
   * The divider and explanation are shown even without a highest quality. The value text appears
   * only when the content has a quality table (a stream may have none) with a highest quality.
   */
  private void setHighestQuality(View settingsView) {
    settingsView.findViewById(R.id.divider_over).setVisibility(View.VISIBLE);
    settingsView.findViewById(R.id.highest_quality_explanation).setVisibility(View.VISIBLE);
    if (mContentQuality == null || mContentQuality.getHighestQuality() == null) {
      return;
    }

    String highestQuality = mContentQuality.getHighestQuality();

    TextView view = settingsView.findViewById(R.id.highest_quality);
    view.setText(highestQuality);
    view.setVisibility(View.VISIBLE);
  }

  /**
   * Fills the quality spinner from the available qualities and preselects the entry whose int
   * value matches the saved one. If the saved value matches the third entry, pos becomes 2; if
   * nothing matches, pos stays 0 and the first entry is selected.
   */
  private void setQualityList(View settingsView, QualitySettingDefinition settingDefinition) {
    settingsView.findViewById(R.id.divide_under).setVisibility(View.VISIBLE);
    settingsView.findViewById(R.id.quality).setVisibility(View.VISIBLE);

    Spinner spinner = settingsView.findViewById(R.id.spinner_quality);
    spinner.setVisibility(View.VISIBLE);
    spinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    final QualitySettingDefinition[] qualities = QualitySetting.Companion.getAvailableQualities();

    ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.dialog_settings_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    int idx = 0;
    int pos = 0;
    for (QualitySettingDefinition q : qualities) {
      if (settingDefinition.getIntValue() == q.getIntValue()) {
        pos = idx;
      }
      idx++;
      adapter.add(q.toString());
    }
    spinner.setAdapter(adapter);
    spinner.setSelection(pos);

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes qualities directly because adapter entries were added in the same
        // order.
        mCheckedQuality = qualities[position];
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * The preselection uses settingDefinition.getPosition() as is, so that position must be a valid
   * index into the array from getConfigurableSeekTimes.
   */
  private void setFastforwardSeekTimeList(View settingsView, SeekTimeSettingDefinition settingDefinition) {
    Spinner spinner = settingsView.findViewById(R.id.spinner_fastforward);
    spinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.dialog_settings_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final SeekTimeSettingDefinition[] seekTimes = SeekTimeSetting.Companion.getConfigurableSeekTimes();
    for (SeekTimeSettingDefinition s: seekTimes ) {
      adapter.add(s.getDisplayName());
    }

    spinner.setAdapter(adapter);
    spinner.setSelection(settingDefinition.getPosition());

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedFastforward = seekTimes[position];
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Same as the fast-forward list but writes mSelectedRewind.
   */
  private void setRewindSeekTimeList(View settingsView, SeekTimeSettingDefinition settingDefinition) {
    Spinner spinner = settingsView.findViewById(R.id.spinner_rewind);
    spinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.dialog_settings_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final SeekTimeSettingDefinition[] seekTimes = SeekTimeSetting.Companion.getConfigurableSeekTimes();
    for (SeekTimeSettingDefinition s: seekTimes) {
      adapter.add(s.getDisplayName());
    }

    spinner.setAdapter(adapter);
    spinner.setSelection(settingDefinition.getPosition());

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedRewind = seekTimes[position];
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Callbacks fired from the OK, Cancel and cancel-dismiss paths of create.
   */
  public interface OnEventListener {
    public void onCheckedChanged(boolean contEnabled, boolean bgPlaybackEnabled);
    public void onAutoSkipChanged(boolean autoSkipEnabled);
    public void onQualityChanged(@NonNull QualitySettingDefinition quality);
    public void onBgPlaybackChanged(boolean bgPlaybackEnabled);
    public void onFastforwardSeekTimeChanged(@NonNull SeekTimeSettingDefinition seekTime);
    public void onRewindSeekTimeChanged(@NonNull SeekTimeSettingDefinition seekTime);
    public void onCancel();
    public void sendFAEventChangeSetting(SettingParameter settingParameter);
  }
}
