/*
 * Plain holder pairing a latitude and longitude with a name.
 */
package com.melrevio.map30eslamshahr;

public class MyAddress {
    double lat;
    double lng;
    String name;
}
