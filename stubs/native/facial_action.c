/*
 * Stand-in for the native engine library libfacial_action.so: LivenessDetector.init loads it by
 * name. The engine itself is the Java stand-in liveness_session_manager_android_wrapperJNI, so
 * this library holds no code.
 */
