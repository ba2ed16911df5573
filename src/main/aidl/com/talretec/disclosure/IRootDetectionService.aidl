package com.talretec.disclosure;

import com.talretec.disclosure.IRootDetectionCallback;

interface IRootDetectionService {
    void runDetection(IRootDetectionCallback callback);
    void runIsolatedDetection(IRootDetectionCallback callback);
}
