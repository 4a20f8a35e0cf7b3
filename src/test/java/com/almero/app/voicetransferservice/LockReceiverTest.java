/*
 * Checks, under Robolectric, that a lock-result broadcast opens something only for a passed check
 * of type "voice": the started activity's action must be the safe box package string, while a
 * failed fingerprint scan or a passed check of another type must start no activity at all.
 */
package com.almero.app.voicetransferservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent lockCheck(String type, int result) {
        app.sendBroadcast(new Intent(VRTransConst.ACTION_LOCK_RESULT).putExtra("type", type).putExtra("result", result));
        // The broadcast is delivered only when the main looper runs, so without this idle the
        // started activity would be read before any receiver had seen the result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPassedVoiceLockCheckOpensTheVoiceRecorder() {
        assertEquals(VRTransConst.SAFEBOX_VR_PACKAGE_STRING, lockCheck("voice", VRTransConst.RESULT_VERIFY_OK).getAction());
        assertNull(lockCheck("voice", VRTransConst.RESULT_OTHER_APP_FINGERSCAN_FAIL));
        assertNull(lockCheck("photo", VRTransConst.RESULT_VERIFY_OK));
    }
}
