package fourier.milabx.data.sharing;

/**
 * Path that shares text and streams together (after ignoreSpecification).
 */
public class TextAndStreamBuilder extends ExtraStreamBuilder<TextAndStreamBuilder> {

    TextAndStreamBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    /**
     * Returns this so the inherited stream calls keep returning TextAndStreamBuilder.
     */
    @Override
    protected TextAndStreamBuilder getSelf() {
        return this;
    }
}
