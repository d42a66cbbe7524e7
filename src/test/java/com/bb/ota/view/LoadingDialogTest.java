package com.bb.ota.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bb.ota.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsRotatingImageAndMessageByTextOrIdOrNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.loading_img).getAnimation());
        TextView message = dialog.findViewById(R.id.loading_message);

        dialog.setLoadingMsg("Checking");
        assertEquals("Checking", message.getText().toString());
        dialog.setLoadingMsg(R.string.app_name);
        assertEquals(activity.getString(R.string.app_name), message.getText().toString());
        dialog.setMsgGone();
        assertEquals(View.GONE, message.getVisibility());
    }
}
