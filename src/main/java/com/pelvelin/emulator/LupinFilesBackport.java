package com.pelvelin.emulator;
