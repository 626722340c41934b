// Replacement for an outside accessibility helper that can't be had: a source of caption settings.
package com.accessibility.compat;

public interface Captioning {
}
