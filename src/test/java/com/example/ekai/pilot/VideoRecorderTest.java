/*
 * Robolectric tests for VideoRecorderActivity, with camera 0 and a 480p camcorder profile
 * registered in the shadows before the screen is built. The first test passes an output path and a
 * 3-second limit, fires the preview's surface callbacks by hand and advances the looper clock past
 * the countdown. The two nested shadows make MediaRecorder.stop and Camera.open throw; each is
 * switched on for one test through @Config.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarovo.pilot.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    @Test
    public void thePreviewShowsTheCameraAndTheCountdownEndsTheRecording() throws Exception {
        // Camera 0 needs shadow camera info and a 480p profile before setup opens it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 1000000, 30, 640, 480, 3, 64000, 44100, 1));
        // The output file sits in the application's cache directory; the result intent is expected
        // to carry this exact path.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4").getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecorderActivity.class)
                .putExtra(VideoRecorderActivity.EXTRA_FILE_OUTPUT_PATH, path)
                .putExtra(VideoRecorderActivity.EXTRA_TIME_MAX, 3);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, intent).setup().get();
        // A limit of 3 is shown as minutes and seconds, "00:03".
        assertEquals("00:03", ((TextView) recorder.findViewById(R.id.text_countdown_time)).getText().toString());

        CameraPreview preview = (CameraPreview) ((FrameLayout) recorder.findViewById(R.id.camera_preview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so every registered callback is told
        // by hand that one was created, after which the camera is expected to preview on this
        // holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is held in a private field, so it is read by reflection.
        Field opened = VideoRecorderActivity.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(recorder);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        recorder.findViewById(R.id.button_capture).performClick();
        // Once recording starts, the capture button reads as the stop button.
        assertEquals(recorder.getString(R.string.stop_video), ((TextView) recorder.findViewById(R.id.button_capture)).getText().toString());
        // Advances the looper clock by 5 seconds, past the 3-second limit, so the countdown's
        // queued tasks run and end the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The result data is the output path, compared as the Uri's string.
        assertEquals(path, shadowOf(recorder).getResultIntent().getData().toString());
    }

    /** A recorder that, as on a device, cannot stop before it has recorded a frame. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowEmptyRecorder.class)
    public void stoppingBeforeAFrameIsRecordedHandsBackNoVideo() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 1000000, 30, 640, 480, 3, 64000, 44100, 1));
        // No extras here, so the screen starts with its default output and time limit.
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        // The first click starts recording and the second stops it at once; the shadowed stop
        // throws, and the screen is expected to cancel instead of returning a video.
        recorder.findViewById(R.id.button_capture).performClick();
        recorder.findViewById(R.id.button_capture).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aBusyCameraEndsTheScreenWithAMessage() {
        // Camera.open throws during setup; the screen is expected to finish at once and show the
        // not_file_die text as a toast.
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        assertTrue(recorder.isFinishing());
        assertEquals(recorder.getString(R.string.not_file_die), ShadowToast.getTextOfLatestToast());
    }
}
