/*
 * Shows a picture fetched from a URL string, loading it on a two-thread pool shared by all
 * instances and setting it on the main thread. The url field holds the view's current request:
 * setImageUrl replaces it and shows defaultDrawable at once, and a finished load is dropped if its
 * URL no longer matches. A failed or undecodable download is only logged, so the default stays in
 * place. onDraw can paint a centred play mark over whatever is shown.
 */
package com.zalterix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalterix.util.Log;
import com.zalterix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * An ImageView that shows the picture at a URL. The picture is fetched off the main thread;
 * defaultDrawable shows until it arrives, when it fails, and for a null URL. Unless
 * hidePlayButton is set, a play mark is drawn over the picture.
 */
public class NVImageView extends ImageView {
    private static final String TAG = "NVImageView";
    /**
     * Shared by all instances and created on first load under the class lock.
     */
    private static Executor loader;

    public Drawable defaultDrawable;
    /**
     * True by default, so the play mark appears only after a caller sets this to false.
     */
    public boolean hidePlayButton = true;

    private String url;
    private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path playPath = new Path();

    public NVImageView(Context context) {
        super(context);
    }

    public NVImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The same URL again keeps the picture already shown or on its way.
     */
    public void setImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            this.url = null;
            setImageDrawable(defaultDrawable);
            return;
        }
        // A repeat call returns before resetting to the default, so a shown picture is kept rather
        // than replaced by the default again.
        if (url.equals(this.url)) return;
        this.url = url;
        setImageDrawable(defaultDrawable);
        load(url);
    }

    private void load(final String url) {
        synchronized (NVImageView.class) {
            if (loader == null) {
                loader = Utils.createThreadPoolExecutor(2, "image-loader");
            }
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // try-with-resources closes the stream whether decoding succeeds or throws; data
                // that cannot be decoded gives null, which is then ignored.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.d(TAG, "load " + url + " failed: " + e);
                }
                if (bitmap == null) return;
                final Bitmap loaded = bitmap;
                Utils.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later setImageUrl may have moved the view on to another picture.
                        if (url.equals(NVImageView.this.url)) {
                            setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidePlayButton) return;
        // A dark disc a quarter of the shorter side across, holding a white triangle.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is an eighth of the shorter side: a 400×300 view gives r 37.5, which is a 75
        // px disc.
        float r = Math.min(getWidth(), getHeight()) / 8f;
        playPaint.setColor(0x88000000);
        canvas.drawCircle(cx, cy, r, playPaint);
        playPath.reset();
        // The triangle points right: its back edge is 0.35 r left of centre, its tip 0.55 r right,
        // and it is r tall.
        playPath.moveTo(cx - r * 0.35f, cy - r * 0.5f);
        playPath.lineTo(cx + r * 0.55f, cy);
        playPath.lineTo(cx - r * 0.35f, cy + r * 0.5f);
        playPath.close();
        playPaint.setColor(Color.WHITE);
        canvas.drawPath(playPath, playPaint);
    }
}
