/*
 * Fixes the self type so inherited stream calls return this StreamBuilder for further chaining.
 */
package fourier.milabx.data.sharing;

/**
 * Stream-only path.
 */
public class StreamBuilder extends ExtraStreamBuilder<StreamBuilder> {

    StreamBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    @Override
    protected StreamBuilder getSelf() {
        return this;
    }
}
