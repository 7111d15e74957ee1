package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;

/**
 * JavaScriptInterface - 图片处理工具
 * 提供 Base64 图片压缩功能，供 Web 端调用
 */
public class ImageHandler {
    
    private Context mContext;

  public ImageHandler(Context context) {
    mContext = context;
  }

    /**
   * 压缩 Base64 图片
   * @param base64Image  Base64 编码的图片（可以包含前缀）
   * @param maxSize      最大宽度（像素）
   * @param quality      JPEG 质量 0-100
   * @return 压缩后的 Base64 字符串
     */
    @JavascriptInterface
    public String compressImage(String base64Image, int maxSize, int quality) {
    try {
        // 移除 Base64 前缀如果存在
        String imageData = base64Image;
        // Strips a data-URL prefix by keeping the text after the first comma.
        if (base64Image.contains(",")) {
        imageData = base64Image.split(",")[1];
      }
      
      // 解码 Base64
      byte[] imageBytes = Base64.decode(imageData, Base64.DEFAULT);

      // 从 byte 数组解码图片
      Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
      
      // 计算压缩后的尺寸
      int width = originalBitmap.getWidth();
      int height = originalBitmap.getHeight();
      
      // Only the width is limited. For example, 4000x3000 with maxSize 1000 becomes 1000x750,
      // while tall narrow images are left at full size.
      if (width > maxSize) {
        float ratio = (float) maxSize / width;
        width = maxSize;
        height = (int) (height * ratio);
      }
      
      // 缩放图片
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
      
      // 压缩为 JPEG
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
      byte[] compressedBytes = baos.toByteArray();
      
      // 清理资源
      originalBitmap.recycle();
      scaledBitmap.recycle();
      System.gc();
      
      // 返回 Base64
      return Base64.encodeToString(compressedBytes, Base64.NO_WRAP);
      
    } catch (Exception e) {
      // Failures, including undecodable data, come back as a string starting "ERROR: " rather than
      // as an exception.
      return "ERROR: " + e.getMessage();
    }
  }
}
