// The Open Measurement service script: there is none in this build (see stubs/com/iab/omid/library/flipboard/Omid.kt).
