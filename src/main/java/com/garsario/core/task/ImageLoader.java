/*
 * Decodes image files from a path list one at a time, downsampling each toward a target width and
 * height. It serves as a Source<Bitmap> whose cursor is advanced by next().
 */
package com.garsario.core.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * @desc 图片加载类
 */
public final class ImageLoader implements Source<Bitmap> {
    private Queue<byte[]> cache;
    private final List<String> paths;
    private int[] targetSize; //指定图片的尺寸
    private int index = 0;

    public ImageLoader(List<String> paths, int[] bounds) {
        this.targetSize = bounds;
        this.cache = new LinkedList<>();
        this.paths = paths;
    }

    @Override
    public final int size() {
        return this.paths.size();
    }

    @Override
    public final Bitmap next() {
        // Each call consumes one path in order, and size() tells callers how many calls are
        // available.
        String path = paths.get(index++);
        int width = targetSize[0];
        int height = targetSize[1];
        //按大小压缩
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        int inSampleSize = 1;

        // The smaller of the two integer ratios becomes the sample size; for example, 2048x1024
        // against 512x512 gives ratios of 4 and 2, so the sample size is 2.
        if (srcHeight > height || srcWidth > width) {
            int widthScale = srcWidth / width;
            int heightScale = srcHeight / height;
            if (heightScale > widthScale) {
                inSampleSize = widthScale;
            } else {
                inSampleSize = heightScale;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
