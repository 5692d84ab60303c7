/*
 * Checks that ProgressView, added hidden to the Activity's content, shows export progress as a
 * percentage while an export runs, and stays hidden before and after. The first test runs a real
 * export and records every text the view shows. The second drives ProgressState by hand and idles
 * the main looper so the view picks up each change.
 */
package ly.img.android.sdk.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.Export;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ProgressView, hidden as a host's layout has it, during an export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ProgressView progressView;
    private TextView text;

    /**
     * Needs activity set first; the view starts hidden, so it has to make itself visible once an
     * export starts.
     */
    private void showProgressView() {
        progressView = new ProgressView(activity);
        progressView.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(progressView);
        text = progressView.findViewById(R.id.progress);
    }

    @Test
    public void showsTheExportProgressInPercent() throws Exception {
        activity = Fixtures.activity();
        StateHandler stateHandler = Fixtures.stateHandler(activity);
        Fixtures.editor(activity, stateHandler, Fixtures.writeJpeg(folder.newFile("p.jpg"), Fixtures.quarters(200, 100)));
        showProgressView();
        final List<String> shown = new ArrayList<>();
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any percentage text set while the view is not visible is recorded as "hidden",
                // which fails the assertions below.
                shown.add(s.toString().contains("%") && progressView.getVisibility() != View.VISIBLE ? "hidden" : s.toString());
            }
        });
        Export.run(stateHandler);

        assertEquals(activity.getString(R.string.imgly_photo_editor_export_progress_unknown), shown.get(0));
        for (String s : shown.subList(1, shown.size())) {
            // The percent pattern is placed into the format string, so each later text must hold
            // one to three digits, a point and one digit.
            assertTrue(s, s.matches(activity.getString(R.string.imgly_photo_editor_export_progress, "\\d{1,3}\\.\\d%")));
        }
        assertEquals(activity.getString(R.string.imgly_photo_editor_export_progress, "100.0%"), shown.get(shown.size() - 1));
        assertEquals(View.GONE, progressView.getVisibility());
    }

    @Test
    public void showsProgressOnlyWhileExportingCutToTenths() {
        activity = Fixtures.activity();
        ProgressState progress = Fixtures.stateHandler(activity).getStateModel(ProgressState.class);
        showProgressView();
        // Progress reported before startExport leaves the view hidden and keeps the unknown text;
        // the looper is idled because the view hears of state changes on the main thread.
        progress.updateProgress(0, 4, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progressView.getVisibility());
        assertEquals(activity.getString(R.string.imgly_photo_editor_export_progress_unknown), text.getText().toString());

        progress.startExport();
        // 2 of 3 is 66.666…%, and the view shows 66.6, cut to tenths rather than rounded to 66.7.
        progress.updateProgress(0, 3, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, progressView.getVisibility());
        assertEquals(activity.getString(R.string.imgly_photo_editor_export_progress, "66.6%"), text.getText().toString());
        progress.finishExport();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progressView.getVisibility());
    }
}
