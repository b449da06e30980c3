/*
 * Walks the photo slots of the house screen through capture, delete, retake and view. capture
 * shoots one slot and hands back the result intent, tap opens whatever screen a slot leads to, and
 * group gives a room group's row of children. The houses H1001 and H1002 fix how many slots each
 * group starts with.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.WeexHost;

public class CaptureTest extends AgentTest {

    /**
     * A slot that already has a photo opens SelectPicPopupWindow rather than the camera screen.
     * The popup's result is passed back to the house, and the house is where the chosen delete,
     * retake or view takes effect, as the tests below check.
     */
    private SelectPicPopupWindow choose(HouseActivity house, int index, int itemIndex, int choice) throws Exception {
        SelectPicPopupWindow popup = tap(house, index, itemIndex, SelectPicPopupWindow.class);
        popup.findViewById(choice).performClick();
        returnResult(house, popup);
        return popup;
    }

    @Test
    public void captureSavesThePhotoAndTheSlotShowsIt() throws Exception {
        HouseActivity house = openHouse("H1001");
        // Group 1, slot 1 of H1001 is a counted room. The reply names it 主卧 and carries the same
        // index pair that was tapped.
        Intent result = capture(house, 1, 1);
        assertEquals("add", result.getStringExtra("type"));
        assertEquals(1, result.getIntExtra("index", 0));
        assertEquals(1, result.getIntExtra("itemIndex", 0));
        assertEquals("主卧", result.getStringExtra("name"));
        File photo = new File(result.getStringExtra("path"));
        // The photo must land in the panoramicCamera folder of external storage, and a non-zero
        // length shows the camera's JPEG bytes were written.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "panoramicCamera"), photo.getParentFile());
        assertTrue(photo.length() > 0);
        // Once the slot is filled, tapping it again shows the popup for that same file, not the
        // camera screen.
        SelectPicPopupWindow popup = tap(house, 1, 1, SelectPicPopupWindow.class);
        assertEquals(photo.getPath(), popup.getIntent().getStringExtra("imgPath"));
    }

    @Test
    public void cameraErrorShowsItsTextAndKeepsTheScreen() throws Exception {
        // No startSession comes first, so the camera server refuses takePicture with "no open
        // session …" and an HTTP 400 error reply.
        call("UnitoAndroidModule", "takePicture", "{}");
        SpinnerActivity spinner = WeexHost.nextActivity(SpinnerActivity.class);
        spinner.findViewById(R.id.take_picture).performClick();
        WeexHost.settle(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no open session"));
        // The error leaves the spinner open and enables its button again, so the user can retry.
        assertFalse(spinner.isFinishing());
        assertTrue(spinner.findViewById(R.id.take_picture).isEnabled());
    }

    @Test
    public void addButtonOpensANewSlotOnlyOnceEverySlotHasAPhoto() throws Exception {
        HouseActivity house = openHouse("H1002");
        // In H1002, slot 1 of group 1 is the add button. It refuses to open the camera while slot
        // 0 is still empty, and toasts instead.
        assertNull(tap(house, 1, 1, SpinnerActivity.class));
        assertEquals("请先拍摄已有项目", ShadowToast.getTextOfLatestToast());
        capture(house, 1, 0);
        // Shooting through the add button reports itemIndex -1, a new slot. The group grows from 2
        // children (one room plus the add button) to 3.
        assertEquals(-1, capture(house, 1, 1).getIntExtra("itemIndex", 0));
        assertEquals(3, group(house, 1).getChildCount());
    }

    @Test
    public void deleteGivesACountedSlotItsPlaceholderAndRemovesAnAddedOne() throws Exception {
        HouseActivity house = openHouse("H1002");
        capture(house, 4, 0);
        String second = capture(house, 4, 1).getStringExtra("path");
        capture(house, 1, 0);
        // Group 4 likewise goes from 2 children to 3 after the added photo.
        assertEquals(3, group(house, 4).getChildCount());

        // Deleting slot 0 of group 4 drops the row to 2. The second photo then sits at position 0.
        choose(house, 4, 0, R.id.del_photo);
        assertEquals(2, group(house, 4).getChildCount());
        assertEquals(second, tap(house, 4, 0, SelectPicPopupWindow.class).getIntent().getStringExtra("imgPath"));

        // In group 1 the count stays at 2 after the delete, and slot 0 is empty again, so tapping
        // it opens the camera screen.
        choose(house, 1, 0, R.id.del_photo);
        assertEquals(2, group(house, 1).getChildCount());
        assertNotNull(tap(house, 1, 0, SpinnerActivity.class));
    }

    @Test
    public void retakeAndViewOpenTheirScreens() throws Exception {
        HouseActivity house = openHouse("H1002");
        String path = capture(house, 2, 0).getStringExtra("path");

        choose(house, 2, 0, R.id.take_photo);
        Activity retake = WeexHost.nextActivity(SpinnerActivity.class);
        assertEquals(2, retake.getIntent().getIntExtra("index", 0));
        // The default of -1 makes a missing itemIndex extra fail; with 0 as the default it would
        // pass unnoticed.
        assertEquals(0, retake.getIntent().getIntExtra("itemIndex", -1));

        choose(house, 2, 0, R.id.look_photo);
        Activity look = WeexHost.nextActivity(LookSpinnerActivity.class);
        // Viewing opens LookSpinnerActivity on the file that the capture saved.
        assertEquals(path, look.getIntent().getStringExtra("imgPath"));
    }
}
