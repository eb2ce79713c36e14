package com.raltedex.browsit.reddithandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * Downloads an image off the main thread and shows it in the given ImageView; a failed download
 * leaves the view as it was.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            byte[] bytes = HttpRequest.get(urls[0]).bytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (HttpRequest.HttpRequestException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
