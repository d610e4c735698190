package app.url

/** One tile of the home page: its link, label, tile text, image and background colour. */
class BookmarkItem(
    val link: String?,
    val label: String?,
    val title: String?,
    val image: String?,
    val background: String?,
)

/** The home page's look, filled by HomepageBuilder from the appearance settings. */
class PageConfig {
    var backgroundColor = 0
    var isDark = false
    var isLightTheme = false
    var backgroundImage: String? = null
    var shadowAlpha = 0.1
    var opacity = 0.9
    var isBlurred = false

    // the tile's icon
    var boxWidth = 54
    var boxHeight = 54
    var boxRadius = 0
    var iconShadow = false
    var iconBorder = false

    // the tile's cell
    var cellWidth = 0
    var cellHeight = 0
    var cellRadius = 0
    var cellBackground = 0
    var cellBorder = false
    var cellShadow = false

    var logoFontSize = 32
    var isLogoBold = false
    var isLogoItalic = false
    var logoImage = ""
    var logoWidth = 0
    var logoHeight = 0
    var logoRadius = 0

    // the search bar
    var cornerRadius = 23
    var isBorderBottom = false
    var borderWidth = 1
    var searchBarStyle = 0

    // tile labels
    var isTextHidden = false
    var textSpacing = 0f
    var textScale = 1f
    var textColor = 0
    var textOffset = 0
    var textSize = 12
    var isLabelsVisible = true
    var isCompact = false
    var fontColor = 0
    var fontOpacity = 0f

    var isColoredTitles = false
    var isOverlayEnabled = false
    var isAlignLeftEnabled = true
    var isRtl = false
    var customCss: String? = null
}
