package com.talretec.disclosure;

interface IRootDetectionCallback {
    void onResult(String result);
}
