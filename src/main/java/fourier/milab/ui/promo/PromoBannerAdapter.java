package fourier.milab.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;

import java.util.List;

/**
 * Adapter for the promotional banner's RecyclerView.
 */
public class PromoBannerAdapter extends RecyclerView.Adapter<PromoBannerAdapter.PromoViewHolder> {

    private final List<MiLABXPromoItem> promoItems;
    private final Context context;

    public PromoBannerAdapter(Context context, List<MiLABXPromoItem> promoItems) {
        this.context = context;
        this.promoItems = promoItems;
    }

    @NonNull
    @Override
    public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for a single banner item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.milabx_promo_item, parent, false);
        return new PromoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromoViewHolder holder, int position) {
        // Get the data for the current position, cycling through the list.
        MiLABXPromoItem item = promoItems.get(position % promoItems.size());
        // With no bitmap, a recycled view keeps whatever image it showed before.
        if (item.getImage() != null) {
            holder.promoImage.setImageBitmap(item.getImage());
        }
        holder.promoImage.setContentDescription(item.getAltText());

        // Set click listener to open URL if it exists.
        if (item.getUrl() != null && !item.getUrl().isEmpty()) {
            holder.itemView.setOnClickListener(view -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                context.startActivity(browserIntent);
            });
            holder.itemView.setClickable(true);
        } else {
            // Holders are recycled, so the listener must be cleared or an earlier item's link
            // would stay attached.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports zero items, so onBindViewHolder never takes a modulo by zero.
        if (promoItems.isEmpty()) return 0;
        // Return a large number to simulate an infinite scroll.
        return Integer.MAX_VALUE;
    }

    /**
     * ViewHolder for the promo banner items.
     */
    static class PromoViewHolder extends RecyclerView.ViewHolder {
        ImageView promoImage;

        public PromoViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated layout's root must itself be an ImageView, or this cast throws.
            promoImage = (ImageView) itemView;
        }
    }
}
