/*
 * Wraps ImageMagick through im4java to scale, crop and tile images into new files, and detects
 * image types from their first eight bytes. Each image method builds an IMOperation in
 * command-line order, with the input first and the output path last, and runs it with ConvertCmd.
 * createThumbnail first asks getImageHeightOrWidth for the source size; that method runs identify.
 * The type checks read a header, hex-encode it, upper-case it and match it in getImageTypeByCode.
 */
package com.talvefen.base.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.IdentifyCmd;
import org.im4java.process.ArrayListOutputConsumer;
import org.im4java.process.ProcessStarter;

/**
 * 生成缩略图
 *
 */
public class ImageUtils {

  private static final Logger logger = Logger.getLogger(ImageUtils.class);

  /**
   * 用ImageMagick生成缩略图
   *
   * @param srcPath      输入路径
   * @param newPath      输出路径
   * @param width        宽度 为null不改变
   * @param height       高度 为null不改变
   * @param isResize     宽高不一样时按width或height进行缩放
   * @param isForceResize 按照width,height进行缩放
   * @param gravity      横图竖图不一样时 位置中间或四个角
   * @throws Exception
   */
  public static void createThumbnail(String srcPath, String newPath, Integer width, Integer height, boolean isResize, boolean isForceResize, String gravity) throws Exception {
    IMOperation op = new IMOperation();
    op.addImage(srcPath);
    logger.debug("=========srcPath====" + srcPath);
    logger.debug("=========newPath====" + newPath);

    // isForceResize only counts when isResize is true; otherwise the source orientation decides
    // how to scale and extent trims to the target box.
    if (isResize) {
      if (isForceResize) {//强制按照width*height缩放，不保持宽高比
        // The ! flag fills exactly width x height, so a 400x600 source asked for 100x100 is
        // stretched to 100x100, whereas the plain resize keeps the ratio and fits inside, giving
        // about 67x100.
        op.resize(width, height, "!");
      } else {
        op.resize(width, height);
      }
    } else {
      // Each call runs identify once; a failed call returns 0, and when both return 0 neither
      // comparison below holds, so no resize is chosen.
      int realHeight = ImageUtils.getImageHeightOrWidth(srcPath, true);
      int realWidth = ImageUtils.getImageHeightOrWidth(srcPath, false);
      // Portrait sources scale to the target width and landscape ones to the target height, so the
      // shorter side fits and extent trims the longer one: 400x600 into 100x100 becomes 100x150,
      // then the middle 100x100 is kept under center gravity. Square sources skip resizing and
      // only go through extent.
      if (realWidth < realHeight) {
        op.resize(width, null);
      } else {
        if (realWidth > realHeight) {
          op.resize(null, height);
        }
      }
      if (StringUtils.isBlank(gravity)) {
        gravity = "center";
      }
      // extent pads or crops the canvas to exactly width x height around the gravity point; a
      // non-blank gravity is passed on unchanged, so it must be a name ImageMagick accepts.
      op.gravity(gravity).extent(width, height);

    }
    op.addImage(newPath);
    ConvertCmd convert = new ConvertCmd();
    convert.run(op);
  }

  /**
   * Tiles two to four images onto a transparent canvas twice the cell size, then scales the result
   * to width x height. Each source keeps its own size and is placed at an offset, so the layout
   * assumes cells of width x height.
   */
  public static void compositePic(List<String> srcPathList, String newPath, Integer width, Integer height) throws Exception {
    if (srcPathList.size() == 1) {//只有一个头像 返回 不进行头像合成
      return;
    }

    File outFile = new File(newPath);
    File parentFile = outFile.getParentFile();
    if (parentFile != null && !parentFile.exists()) {
      parentFile.mkdirs();
    }

    // Only exact counts of 2, 3 or 4 place images; an empty list or more than four paths matches
    // no branch, so just the blank canvas is written.
    IMOperation op = new IMOperation();
    op.size(width * 2, height * 2);//newPath尺寸 为width*height 的2倍
    op.strip();
    op.colors(0);
    // xc:none makes the starting image a fully transparent canvas of the size set above; each
    // later image is composited onto it.
    op.addRawArgs("xc:none");

    // Two images sit side by side, lowered by half a cell so they are vertically centered: with
    // 100x100 cells on a 200x200 canvas they land at (0,50) and (100,50).
    if (srcPathList.size() == 2) {  //暂时写死
      op.addImage(srcPathList.get(0));
      // geometry() with no size plus the raw +x+y offset sets where the following composite lays
      // the newly added image over the canvas.
      op.geometry();
      op.addRawArgs("+0+" + height / 2);
      op.composite();

      op.addImage(srcPathList.get(1));
      op.geometry();
      op.addRawArgs("+" + width + "+" + height / 2);
      op.composite();
    }
    // The first image is centered in the top row and the other two fill the bottom row; with
    // 100x100 cells they land at (50,0), (0,100) and (100,100).
    if (srcPathList.size() == 3) {  //暂时写死
      op.addImage(srcPathList.get(0));
      op.geometry();
      op.addRawArgs("+" + width / 2 + "+0");
      op.composite();

      op.addImage(srcPathList.get(1));
      op.geometry();
      op.addRawArgs("+0+" + height);
      op.composite();

      op.addImage(srcPathList.get(2));
      op.geometry();
      op.addRawArgs("+" + width + "+" + height);
      op.composite();
    }

    if (srcPathList.size() == 4) { //4个图是左右上下进行拼接的
      op.addImage(srcPathList.get(0));
      op.geometry();
      op.addRawArgs("+0+0");
      op.composite();

      op.addImage(srcPathList.get(1));
      op.geometry();
      op.addRawArgs("+" + width + "+0");
      op.composite();

      op.addImage(srcPathList.get(2));
      op.geometry();
      op.addRawArgs("+0+" + height);
      op.composite();

      op.addImage(srcPathList.get(3));
      op.geometry();
      op.addRawArgs("+" + width + "+" + height);
      op.composite();
    }

    if (width != null && height != null) {//合成后按照 width*height进行缩放
      IMOperation subResize = new IMOperation();
      // With 100x100 cells the 200x200 tiling is forced back down to 100x100.
      subResize.resize(width, height, "!");
      op.addSubOperation(subResize);
    }

    op.addImage(newPath);

    logger.debug("op.toString:" + op.toString());
    ConvertCmd convert = new ConvertCmd();

    // Applies only when the command has no search path of its own: on an OS whose name does not
    // end in nux a fixed Windows install directory is used, and on Linux nothing is set.
    if (StringUtils.isBlank(convert.getSearchPath())) {
      String osName = System.getProperty("os.name");
      if (!osName.endsWith("nux")) {
        convert.setSearchPath("c:\\program files (x86)\\imagemagick-6.3.9-q8");
      }
    }
    // A failure is thrown to the caller, as by createThumbnail and cutImage.
    convert.run(op);
  }

  /**
   * Matches the upper-case hex header against a fixed signature prefix for each format and returns
   * that format's name, or null when none matches.
   */
  private static String getImageTypeByCode(String headerCode) {
    if (headerCode.startsWith("FFD8")) {
      return "jpg";
    } else if (headerCode.startsWith("49492A")
        || headerCode.startsWith("4D4D00")) {
      return "tiff";
    } else if (headerCode.startsWith("424D")) {
      return "bmp";
    } else if (headerCode.startsWith("474946")) {
      return "gif";
    } else if (headerCode.startsWith("89504E470D0A1A0A")) {
      return "png";
    } else {
      return null;
    }
  }

  /**
   * file : 图片文件 只支持 jpg, gif, png, tiff, bmp
   *
   * @param file
   * @return
   */
  public static boolean isImage(File file) {
    // getHeaderInfo yields lower-case hex, so it is upper-cased before matching the upper-case
    // prefixes.
    String headerCode = getHeaderInfo(file).toUpperCase();
    if (getImageTypeByCode(headerCode) != null) {
      return true;
    }
    return false;
  }

  /**
   * path 图片文件路径 只支持 jpg, gif, png, tiff, bmp
   *
   * @param path
   * @return
   */
  public static String getImageType(String path) {
    String headerCode = getHeaderInfo(path).toUpperCase();
    return getImageTypeByCode(headerCode);
  }

  public static String getImageType(byte[] picByte) {
    String headerCode = getHeaderInfo(picByte).toUpperCase();
    return getImageTypeByCode(headerCode);
  }

  private static String getHeaderInfo(File file) {
    String result = "";
    try {
      FileInputStream fis = new FileInputStream(file);
      byte[] buffer = new byte[8];
      // A file shorter than 8 bytes leaves the rest of the buffer zero, so the hex string is
      // always 16 characters.
      fis.read(buffer, 0, buffer.length);
      fis.close();
      result = new String(Hex.encodeHex(buffer));
    } catch (Exception e) {
      // unreadable file: result stays empty, which matches no type
    }
    return result;
  }

  private static String getHeaderInfo(String filePath) {
    File file = new File(filePath);
    return getHeaderInfo(file);
  }

  private static String getHeaderInfo(byte[] picByte) {
    byte[] tempBytes = new byte[8];
    // A picByte shorter than 8 bytes makes System.arraycopy throw IndexOutOfBoundsException, and
    // null throws NullPointerException; unlike the file variant, this one does not return an empty
    // string.
    System.arraycopy(picByte, 0, tempBytes, 0, 8);
    String result = Hex.encodeHexString(tempBytes);
    return result;
  }

  /**
   * Runs identify with the format %h or %w, which prints only that number. It returns 0 on any
   * failure, such as an unreadable file or empty output, after printing the stack trace.
   */
  public static int getImageHeightOrWidth(String picPath, boolean isHeight) {
    int length = 0;
    IMOperation imo = new IMOperation();
    if (isHeight) {
      imo.format("%h");
    } else {
      imo.format("%w");
    }
    // addImage(1) reserves one image slot, which run fills with picPath.
    imo.addImage(1);
    IdentifyCmd cmd = new IdentifyCmd(false);
    ArrayListOutputConsumer output = new ArrayListOutputConsumer();
    cmd.setOutputConsumer(output);
    try {
      cmd.run(imo, picPath);
      ArrayList<String> cmdOutput = output.getOutput();
      length = Integer.parseInt(cmdOutput.get(0));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return length;
  }

  /**
   * 切图
   *
   * @param srcPath 源图片路径
   * @param newPath 处理后图片路径
   * @param x       左上角x坐标
   * @param y       左上角y坐标
   * @param x1      右下角x坐标
   * @param y1      右下角y坐标
   * @throws Exception
   */
  public static void cutImage(String srcPath, String newPath, int x, int y, int x1, int y1) throws Exception {
    // The two corners become a width x height+x+y crop: (10,20) to (110,70) gives a 100x50 crop
    // starting at (10,20).
    int width = x1 - x;
    int height = y1 - y;
    IMOperation op = new IMOperation();
    op.addImage(srcPath);
    op.crop(width, height, x, y);
    op.addImage(newPath);
    ConvertCmd convert = new ConvertCmd();
    convert.run(op);
  }

  /**
   * Sets a global ImageMagick search path for later commands, then resizes one fixed file to fit
   * 50x50 and writes it to a second file; errors are printed, not rethrown.
   */
  public static void main(String[] args) {
    try {
      ProcessStarter.setGlobalSearchPath("D:\\Program Files\\ImageMagick-6.8.9-Q16");

      IMOperation op = new IMOperation();
      op.addImage("C:\\Program Files (x86)\\Google\\Chrome\\Application\\32.0.1700.107\\VisualElements\\a.gif");
      op.resize(50, 50);
      op.addImage("C:\\Program Files (x86)\\Google\\Chrome\\Application\\32.0.1700.107\\VisualElements\\a1.gif");
      ConvertCmd convert = new ConvertCmd();
      convert.run(op);
    } catch (InterruptedException e) {
      System.out.println(e);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IM4JavaException e) {
      e.printStackTrace();
    }
  }
}
