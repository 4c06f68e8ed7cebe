/*
 * Explore's For You when the server has no interest categories: no categories row, and the feed
 * keeps its place under the media filters.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreNoInterestsTest {

    @BeforeClass
    public static void worldWithoutInterests() throws Exception {
        JSONObject world = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/world.json")), StandardCharsets.UTF_8));
        world.remove("interests");
        File file = File.createTempFile("world", ".json");
        Files.write(file.toPath(), world.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("world", file.getPath());
    }

    @Test
    public void noServedInterestsShowNoRow() {
        LuxGramExploreTest.openExplore();
        Ui.find(Ui.screen(), "For You").performClick();
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 5);
        LuxGramExploreTest.steps(4);
        assertNull(Ui.find(Ui.screen(), "Your interests"));
        // The media filters right under the segment row, where the categories would be
        assertEquals(row("For You").getBottom(), row("Videos").getTop());
    }

    /** The row of Explore's screen that shows the text. */
    static View row(String text) {
        View view = Ui.find(Ui.screen(), text);
        while (view.getParent() != LuxGramExploreTest.list().getParent()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
