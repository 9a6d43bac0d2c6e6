/*
 * Describes one search origin: a flag for whether the current position was used, plus a location
 * and an address. The no-argument constructor leaves all three at their Java defaults of false and
 * null.
 */
package gr.xo.medical.model;

public class Search {
    
    public boolean curLocationUsed;
    public SimpleLocation location;
    public String address;
    
    public Search() {}
    
    public Search(boolean isInfoAboutCurPosition, SimpleLocation location, String address) {
        this.curLocationUsed = isInfoAboutCurPosition;
        this.location = location;
        this.address = address;
    }
    
}
