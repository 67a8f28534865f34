package com.telverel.wps;

/** Named only as a type: the image-buffer callback of a screen capture. */
public interface DLCAP_IB_FUNC
{
}
