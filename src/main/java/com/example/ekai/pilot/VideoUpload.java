package com.example.ekai.pilot;

/**
 * Shows the thumbnail of the recorded video (extras m_id, img_path, video_path, location_lat,
 * location_lng) and uploads the video as PhotoUpload uploads a picture.
 */
public class VideoUpload extends PhotoUpload {
    @Override
    void upload() {
        // Posts the video file as it is, with no watermark step.
        post("UploadVideo", bundle.getString("video_path"), "video/mp4");
    }
}
