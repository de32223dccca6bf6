// Stand-in for OpenFeint's delegate (a game's server, not rebuilt): its events are not raised here.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}
