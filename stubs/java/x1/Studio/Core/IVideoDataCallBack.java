// Stand-in for the camera SDK's callback interface (x1.Studio.Core.IVideoDataCallBack).
package x1.Studio.Core;

import java.nio.ByteBuffer;

public interface IVideoDataCallBack {
	void OnCallbackFunForComData(int type, int result, int attachSize, String attach);

	void OnCallbackFunForDataServer(String callId, ByteBuffer buf, int width, int height, int size, int time);

	void OnCallbackFunForGetItem(byte[] data, int result);

	void OnCallbackFunForIPRateData(String rate);

	void OnCallbackFunForLanDate(String devid, String devType, int hkid, int channels, int state, String audioType);

	void OnCallbackFunForRegionMonServer(int result);

	void OnCallbackFunForUnDecodeDataServer(String callId, byte[] data, int width, int height, int encode, int time,
			int frame);
}
