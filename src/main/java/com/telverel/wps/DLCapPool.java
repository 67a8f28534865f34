package com.telverel.wps;

/** Named only as a type: the pool of screen-capture buffers. */
public class DLCapPool
{
}
