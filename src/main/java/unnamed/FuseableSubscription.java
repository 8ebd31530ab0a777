/*
 * Joins IntTransform and FlowSubscription; AbstractFusedSubscriber detects it with instanceof and
 * uses it as its fusion queue.
 */
package unnamed;

public interface FuseableSubscription extends IntTransform, FlowSubscription {
}
