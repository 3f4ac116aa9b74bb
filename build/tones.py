#!/usr/bin/env python3
"""Writes the placeholder tracks: a second of sine tone each, 8 kHz 16-bit mono WAV, into src/main/assets."""
import math, os, struct, wave

SCREENS = {"546026": (440, 494, 523), "546030": (587, 659, 698), "546035": (784, 880, 988), "546039": (330, 349, 392)}
for screen, tones in SCREENS.items():
    folder = os.path.join("src", "main", "assets", "Audio" + screen)
    os.makedirs(folder, exist_ok=True)
    for number, hz in enumerate(tones, 1):
        with wave.open(os.path.join(folder, "track_%d.wav" % number), "wb") as out:
            out.setnchannels(1)
            out.setsampwidth(2)
            out.setframerate(8000)
            out.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * t / 8000))) for t in range(8000)))
