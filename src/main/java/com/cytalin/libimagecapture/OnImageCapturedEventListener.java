package com.cytalin.libimagecapture;

import com.cytalin.libimagecapture.datatype.DetectedRect;

/**
 * 图像拍摄完成时的回调接口
 */
public interface OnImageCapturedEventListener {
	
	/**
	 * 当拍摄完成后被回调
	 * @param jpeg 拍摄到的JPEG图像数据
	 * @param rect 检测到人脸的人脸矩形，未检测成功时为null
	 */
	public void OnImageCaptured(byte[] jpeg, DetectedRect rect);
}
