// Stand-in for the platform's miuix IDensity: an activity tells whether it takes part in automatic density scaling.
package miuix.autodensity;

public interface IDensity {
    boolean shouldAdaptAutoDensity();
}
