package kd.epm.epdm.business.etl.mapping;

/**
 * A target and the source matched to it, with how alike their names are (0 to 1).
 */
public class SimilarityPair<K, V> {

    private final K key;

    private final V value;

    private final double matchRatio;

    public SimilarityPair(K key, V value, double matchRatio) {
        this.key = key;
        this.value = value;
        this.matchRatio = matchRatio;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public double getMatchRatio() {
        return matchRatio;
    }
}
