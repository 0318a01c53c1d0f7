/*
 * Converts between rotation angles and EXIF orientation codes, mapping 0, 90, 180 and 270 degrees
 * to codes 1, 6, 3 and 8 and back again. Any other angle maps to 1, and any other code maps to 0
 * degrees.
 */
package com.daltarix.image.ext;

public final class ImageExifUtils { 
	public static final int INFINITY = 0x7fffffff;
	public static final int INVALID = -1;
	public static int degreesToExifOrientation(float normalizedAngle) {
	    int orientationValue;
	    if(ImageUtils.floatEquals(normalizedAngle, 0f)) {
	      orientationValue = 1;
	    } else if(ImageUtils.floatEquals(normalizedAngle, 90f)) {
	      orientationValue = 6;
	    } else if(ImageUtils.floatEquals(normalizedAngle, 180f)) {
	      orientationValue = 3;
	    } else if(ImageUtils.floatEquals(normalizedAngle, 270f)) {
	      orientationValue = 8;
	    } else {
	      orientationValue = 1;
	    }
	   
	    return orientationValue;
  }
  public static int degreesToExifOrientation(int degree){
	  int orientationValue;
	  // Adding 360 before the modulo folds angles from -360 upward into 0..359, so -90 becomes 270
	  // and code 8; below -360 the result stays negative and gives 1.
	  int normalizedAngle = (degree + 360) % 360;
	  if(normalizedAngle == 0) {
	      orientationValue = 1;
	    } else if(normalizedAngle == 90) {
	      orientationValue = 6;
	    } else if(normalizedAngle == 180) {
	      orientationValue = 3;
	    } else if(normalizedAngle == 270) {
	      orientationValue = 8;
	    } else {
	      orientationValue = 1;
	    }
	   
	    return orientationValue;
  }
  
  public static float exifOrientationToDegrees(int orientation) {
	   return orientation == 6? 90.0F:(orientation == 3? 180.0F:(
			   orientation == 8? 270.0F: 0.0F));
	  
  }

}
