// Replacement for an outside accessibility helper that can't be had: a platform without captions.
package com.accessibility.compat;

public final class NoCaptioning implements Captioning {
}
