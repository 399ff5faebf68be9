// Stand-in for authlib's Property: one named, optionally signed, profile value.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
