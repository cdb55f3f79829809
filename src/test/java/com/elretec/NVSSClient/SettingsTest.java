/*
 * Checks the language setting end to end under Robolectric. The settings list shows version and
 * language, and its language row opens SelectLanguageActivity. Picking a language there stores it
 * and restarts the settings screen with CLEAR_TOP, which then shows the new language's texts. The
 * test then simulates a new process whose resources are back in English and checks that the live
 * screen's menu comes up in the stored language.
 */
package com.elretec.NVSSClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.start(LiveStreamActivity.class);
    }

    /**
     * Builds the row through the adapter with no recycled view, so it reads what the adapter gives
     * now rather than a view the list has cached.
     */
    private static String text(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenLanguageReloadsSettingsAndIsAppliedAtTheNextStart() throws Exception {
        SystemSettingActivity settings = TestSupport.start(SystemSettingActivity.class);
        ListView rows = (ListView) settings.findViewById(R.id.listView);
        assertEquals("Software version", text(rows, 0, R.id.textViewName));
        assertEquals("1.0.0", text(rows, 0, R.id.textViewContent));
        assertEquals("English", text(rows, 1, R.id.textViewContent));

        // Clicking row 1 is what starts the language list; Robolectric only records that start, so
        // the intent is taken and the activity started by hand.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        SelectLanguageActivity languages = TestSupport.start(SelectLanguageActivity.class, intent);
        ListView list = (ListView) languages.findViewById(R.id.listView);
        assertEquals(4, list.getAdapter().getCount());
        // Row 3 of the four languages is the French entry; the choice is stored at once, as the
        // getLanguage check shows.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals("fr", NVSSClient.getInstance().getLanguage(languages));
        intent = shadowOf(languages).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        rows = (ListView) TestSupport.start(SystemSettingActivity.class, intent).findViewById(R.id.listView);
        assertEquals("Version du logiciel", text(rows, 0, R.id.textViewName));
        assertEquals("Français", text(rows, 1, R.id.textViewContent));

        // A new process starts in the system's language; the stored choice is applied again.
        Resources resources = languages.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = Locale.ENGLISH;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        TestSupport.newProcess();
        LiveStreamActivity live = TestSupport.start(LiveStreamActivity.class);
        ListView menu = (ListView) live.findViewById(R.id.listViewFunction);
        // Row 7 of the live screen's function menu is read for its title text.
        assertEquals("Réglages", ((TextView) menu.getAdapter().getView(7, null, menu).findViewById(R.id.title)).getText().toString());
    }
}
