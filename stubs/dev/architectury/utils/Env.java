// Stand-in for Architectury's Env: the side code is meant for (the host is a physical client).
package dev.architectury.utils;

public enum Env {
    CLIENT
}
