/*
 * Builds and sends share links for content items. shareItem takes a title from getShareTitle and a
 * link from buildShareUrlFromContent, then hands both to a system chooser as plain text.
 * buildShareUrlFromContent picks a brand id and a share type from the item's runtime type and
 * passes them to buildShareUrl. canShare tells whether an item is one of the types that get a
 * link.
 */
package share

import android.content.Context
import android.content.Intent
import android.net.Uri

import fr.zenrevan.nrj.R
import fr.zenrevan.nrjnetwork.model.Brand
import fr.zenrevan.nrjnetwork.model.Episode
import fr.zenrevan.nrjnetwork.model.Podcast
import fr.zenrevan.nrjnetwork.model.PodcastDetail
import fr.zenrevan.nrjnetwork.model.RadioShow
import fr.zenrevan.nrjnetwork.model.RadioShowDetail
import fr.zenrevan.nrjnetwork.model.Track
import fr.zenrevan.nrjnetwork.model.WebRadio

object ShareHelper {

    /**
     * hostShareUrl must be a bare host, because the https scheme and the share_og.php path are
     * added here, and Uri.Builder encodes the query values. Example: siteId 1, brandId 3 and id 42
     * give the query s=1&b=3&t=<type code>&id=42.
     */
    fun buildShareUrl(
        hostShareUrl: String,
        siteId: Int,
        brandId: Int,
        type: ShareType,
        id: Int
    ): String {

        val builder = Uri.Builder()
            .scheme("https")
            .authority(hostShareUrl)
            .appendPath("share_og.php")
            .appendQueryParameter("s", siteId.toString())
            .appendQueryParameter("b", brandId.toString())
            .appendQueryParameter("t", type.code.toString())
            .appendQueryParameter("id", id.toString())

        return builder.build().toString()
    }

    /**
     * Returns null for null or for any type not listed, Track included. An Episode whose podcast
     * or brandRef is null uses brand id 1, while the other types read brandRef directly.
     */
    fun buildShareUrlFromContent(hostShareUrl: String, siteId: Int, item: Any?): String? {

        return when (item) {

            is Episode -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.podcast?.brandRef?.id ?: 1,
                ShareType.Episode,
                item.id
            )

            is WebRadio -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.brandRef.id,
                ShareType.Radio,
                item.id
            )

            is Podcast -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.brandRef.id,
                ShareType.Podcast,
                item.id
            )

            is PodcastDetail -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.brandRef.id,
                ShareType.Podcast,
                item.id
            )

            is RadioShow -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.brandRef.id,
                ShareType.RadioShow,
                item.id
            )

            is RadioShowDetail -> buildShareUrl(
                hostShareUrl,
                siteId,
                item.brandRef.id,
                ShareType.RadioShow,
                item.id
            )

            else -> null
        }
    }

    /**
     * Lists exactly the six types that buildShareUrlFromContent maps, so the two must change
     * together when a type is added.
     */
    fun canShare(item: Any?): Boolean {
        return item is Episode ||
                item is Podcast ||
                item is PodcastDetail ||
                item is WebRadio ||
                item is RadioShow ||
                item is RadioShowDetail
    }

    /**
     * Formats a type-specific string resource with the app brand's name and the item's name, or
     * its title for a Track. Any unmatched item, null included, gives an empty string.
     */
    fun getShareTitle(context: Context, appBrand: Brand, item: Any?): String {

        return when (item) {

            is Episode -> context.getString(
                R.string.shareEpisodeTitle,
                appBrand.name,
                item.name
            )

            is Podcast -> context.getString(
                R.string.sharePodcastTitle,
                appBrand.name,
                item.name
            )

            is PodcastDetail -> context.getString(
                R.string.sharePodcastTitle,
                appBrand.name,
                item.name
            )

            is WebRadio -> context.getString(
                R.string.shareRadioTitle,
                appBrand.name,
                item.name
            )

            is Track -> context.getString(
                R.string.shareTrackTitle,
                appBrand.name,
                item.title
            )

            is RadioShow -> context.getString(
                R.string.shareShowTitle,
                appBrand.name,
                item.name
            )

            is RadioShowDetail -> context.getString(
                R.string.shareShowTitle,
                appBrand.name,
                item.name
            )

            else -> ""
        }
    }

    fun shareItem(context: Context, appBrand: Brand, item: Any) {

        val title = getShareTitle(context, appBrand, item)

        val hostShareUrl = context.getString(R.string.hostshareUrl)
        val siteId = 1

        // This can be null for a type with no link, in which case EXTRA_TEXT carries null and only
        // the subject has text.
        val shareUrl = buildShareUrlFromContent(hostShareUrl, siteId, item)

        val sendIntent = Intent().apply {

            action = Intent.ACTION_SEND
            type = "text/plain"

            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, shareUrl)

        }

        // No FLAG_ACTIVITY_NEW_TASK is set on the chooser intent, so context must be an Activity,
        // because Android rejects starting an activity from other contexts without that flag. The
        // chooser title is the literal ShareWith.
        context.startActivity(
            Intent.createChooser(sendIntent, "ShareWith"),
            null
        )
    }
}
