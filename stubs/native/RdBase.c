/*
 * Stand-in for libRdBase.so, the maker's native base library. RecorderManager only loads it;
 * nothing calls into it, so it is empty.
 */
#include <jni.h>
