/*
 * Exercises the models page and the controls that send voice settings to the cloud: searching,
 * filtering and sorting the model cards, picking a voice, pitch and thickness, the equalizer
 * dialog and an effect switch. Each test starts from openTheModelsPage, signed in with a cloud and
 * with the models page shown. Results are checked against the server's stored settings and effects
 * for the account, and against the labels and cards read from the views.
 */
package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The models page, pitch and formant, and the cloud equalizer, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Rule
    public final CloudRule cloudRule = new CloudRule();
    private MainActivity activity;

    @Before
    public void openTheModelsPage() throws Exception {
        activity = AccountTest.signInWithACloud();
        activity.findViewById(R.id.nav_models).performClick();
        AppHost.step();
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.models_count_label)).getText().toString();
    }

    /** The names on the model cards, in grid order. */
    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.models_container);
        // The grid holds rows of cards, and each card's second child is its name.
        for (int r = 0; r < grid.getChildCount(); r++) {
            View row = grid.getChildAt(r);
            for (int c = 0; row instanceof ViewGroup && c < ((ViewGroup) row).getChildCount(); c++) {
                View card = ((ViewGroup) row).getChildAt(c);
                // Rows are padded with empty spaces after the last card.
                if (card instanceof ViewGroup) names.add(((TextView) ((ViewGroup) card).getChildAt(1)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void modelsPageListsTheCloudsModels() {
        // Four models, counted both by the label and by the cards.
        assertEquals("共 4 个声音", count());
        assertEquals(4, cardNames().size());
    }

    @Test
    public void keywordAndFilterChipNarrowTheList() {
        ((EditText) activity.findViewById(R.id.input_model_search)).setText("v2");
        AppHost.step();
        // The keyword v2 leaves 2 of the 4 models.
        assertEquals("筛选 2 / 共 4 个", count());
        ((EditText) activity.findViewById(R.id.input_model_search)).setText("");
        // The keyword is cleared first, so the v1 chip alone narrows the list, here to one card.
        AppHost.findText(activity.findViewById(R.id.filter_gen_row), "v1").performClick();
        AppHost.step();
        assertEquals("筛选 1 / 共 4 个", count());
        assertEquals(List.of("沉舟-低沉-v1-男声-播音"), cardNames());
    }

    @Test
    public void sortReordersTheList() {
        // Sorting by number, descending, puts the cards in the order below.
        AppHost.findText(activity.findViewById(R.id.sort_chips_row), "序号 ↓").performClick();
        AppHost.step();
        assertEquals(List.of("私藏声线", "阿橙-元气-v2-女声-活泼", "沉舟-低沉-v1-男声-播音", "林溪-温柔-v2-女声-治愈"), cardNames());
    }

    @Test
    public void pickingACardSwitchesTheVoice() throws Exception {
        AccountTest.pickVoice(activity, "阿橙-元气-v2-女声-活泼");
        // The picked voice is expected in slot 2, compared on the remainder by 1000.
        assertEquals(2, cloudRule.server.settingsOf("demo@example.com").optLong("modelSlotIndex") % 1000);
    }

    @Test
    public void pitchAndThicknessSendTheirValuesAndShowTheirLabels() throws Exception {
        AccountTest.pickVoice(activity, "林溪-温柔-v2-女声-治愈");
        SeekBar pitch = activity.findViewById(R.id.seek_pitch);
        // Progress 27 must reach the server as tran 3 and show +3 on the label.
        pitch.setProgress(27);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as a finished
        // drag would, and the value then reaches the server.
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        AppHost.waitFor(() -> cloudRule.server.settingsOf("demo@example.com").optInt("tran") == 3);
        assertEquals("+3 半音", ((TextView) activity.findViewById(R.id.pitch_value_label)).getText().toString());
        SeekBar thickness = activity.findViewById(R.id.seek_thickness);
        // Waits until the thickness bar is enabled before moving it; progress 50 is expected on
        // the server as formant 0.5.
        AppHost.waitFor(thickness::isEnabled);
        thickness.setProgress(50);
        shadowOf(thickness).getOnSeekBarChangeListener().onStopTrackingTouch(thickness);
        AppHost.waitFor(() -> cloudRule.server.settingsOf("demo@example.com").optDouble("formant") == 0.5);
    }

    @Test
    public void equalizerBandChangeIsAppliedAndReadBack() throws Exception {
        // The dialog is opened only after previewController reports it is editable.
        AppHost.waitFor(() -> activity.previewController.isEditable());
        activity.findViewById(R.id.btn_eq_tune).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Index 3 is the fourth SeekBar in the dialog's layout order, matching gains[3] checked
        // below.
        SeekBar band = AppHost.findSeekBar(dialog.getWindow().getDecorView(), 3);
        band.setProgress(30);
        // Fires the listener with fromUser true, as a drag would, since setProgress reports
        // fromUser false.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 30, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Progress 30 is expected on the server as a gain of 3.0 in input.gains[3].
        AppHost.waitFor(() -> cloudRule.server.effectsOf("demo@example.com").optJSONObject("input").optJSONArray("gains").optDouble(3) == 3.0);
        activity.findViewById(R.id.btn_eq_tune).performClick();
        // Reopening builds a new dialog, which must show the band at 30 again.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        SeekBar reopened = AppHost.findSeekBar(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), 3);
        assertEquals(30, reopened.getProgress());
    }

    @Test
    public void anEffectSwitchIsAppliedOnTheNode() throws Exception {
        // Also waits until the denoise flag is known, so the click toggles a loaded state.
        AppHost.waitFor(() -> activity.previewController.isEditable()
                && activity.previewController.effectState.flags.containsKey("denoise"));
        activity.findViewById(R.id.sound_cloud_denoise).performClick();
        AppHost.waitFor(() -> cloudRule.server.effectsOf("demo@example.com").optJSONObject("dsp").optBoolean("denoise")
                && activity.previewController.effectState.denoise);
    }
}
