/*
 * Classifies a three-axis reading into one of seven orientations by finding the axis with the
 * largest magnitude and then reading that axis's sign; both public overloads build a signed array
 * and an absolute-value array and hand them to classify.
 */
package com.ralsavik.at202.sample;

public class OrientationDetector {
	public enum Orientation {
		UNKOWN, FACEUP, FACEDOWN, LEFTSIDE, RIGHTSIDE, STAND, UPSIDEDOWN
	}

	public static OrientationDetector.Orientation detectOrientation(byte cX, byte cY, byte cZ) {
		return classify(new int[] { cX, cY, cZ }, new int[] { Math.abs(cX), Math.abs(cY), Math.abs(cZ) });
	}

	public static OrientationDetector.Orientation detectOrientation(int cX, int cY, int cZ) {
		return classify(new int[] { cX, cY, cZ }, new int[] { Math.abs(cX), Math.abs(cY), Math.abs(cZ) });
	}

	private static OrientationDetector.Orientation classify(int[] values, int[] ax) {
		OrientationDetector.Orientation ret = OrientationDetector.Orientation.UNKOWN;

		int max = 0;

		for (int i = 0; i < ax.length; i++) {
			// The strict comparison keeps the earliest axis on ties; for (10, -40, 5) the loop
			// ends with max 1, and the negative Y value gives STAND.
			if (ax[i] > ax[max]) {
				max = i;
			}
		}

		switch (max) {
		case 0:
			ret = values[0] >= 0 ? OrientationDetector.Orientation.RIGHTSIDE : OrientationDetector.Orientation.LEFTSIDE;
			break;
		case 1:
			ret = values[1] >= 0 ? OrientationDetector.Orientation.UPSIDEDOWN : OrientationDetector.Orientation.STAND;
			break;
		case 2:
			ret = values[2] >= 0 ? OrientationDetector.Orientation.FACEDOWN : OrientationDetector.Orientation.FACEUP;
			break;
		}
		return ret;
	}

}
