package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsActivityTest {

    @Test
    public void listShowsWorldDialogsWithLastMessageAndSearchFilters() {
        Ui.launch();
        assertNotNull(Ui.find(Ui.screen(), "Lena Fischer"));
        assertNotNull(Ui.find(Ui.screen(), "Did you get the photos?"));
        assertNotNull(Ui.find(Ui.screen(), "Family"));
        assertNotNull(Ui.find(Ui.screen(), "Daily Photos"));
        assertNull(Ui.find(Ui.screen(), "No chats yet"));

        Ui.first(Ui.screen(), EditText.class).setText("fam");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Lena Fischer") == null);
        assertNotNull(Ui.find(Ui.screen(), "Family"));
    }
}
