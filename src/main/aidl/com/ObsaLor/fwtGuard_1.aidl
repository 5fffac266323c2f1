package com.ObsaLor;

interface fwtGuard_1 {
    void startService();
    void stopService();
}
