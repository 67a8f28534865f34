package com.telverel.util;

/** Named only as {@code new Benchmark()}. */
public class Benchmark
{
}
