/*
 * Marks networks that can create placements from a config; composite placements use only these.
 */
package com.lorbevel.ads;

interface PlacementNetwork extends AdNetwork {

    Placement createPlacement(Placement.Config config);

}
