package app.url

@Suppress("LongMethod","LongParameterList","TooManyFunctions")
object SearchPageRenderer {

    /**
     * Writes everything in document order in a single pass; the stylesheet is only linked through
     * cssUrl, not generated here. A null or empty bookmarks list leaves out the whole bookmark
     * section.
     */
    fun renderSearchPage(
            writer: PageWriter,
            config: PageConfig,
            cssUrl: String,
            logoSrc: String?,
            bookmarks: List<BookmarkItem>?,
            pageTitle: String,
            bookmarkTitle: String,
            searchTitle: String
    ) {
        // Starts with an empty line before the document head, the same way renderStyles begins.
        writer.writeLine("")
        writer.write(
                HtmlDocument.build(
                        pageTitle,
                        """<link rel="stylesheet" href="$cssUrl">"""
                )
        )
        // initGesture in the first script binds touch handlers to both of these elements. A
        // downward drag moves #content by the summed finger delta, clamped to 0..98 px, and sets
        // its opacity to 1 - a/98 with a floor of 0.1. Release past 88.2 px calls
        // window.via.cmd(514): a 90 px drag fires it, while an 80 px drag only springs back and
        // fades in. Drags are ignored while the input has focus, while the page is scrolled, when
        // window.via.cmd(515) is falsy, or when the touch starts on search_bar_trigger.
        writer.write("<body><div class='frosted-glass' id='gesture-indicator'></div><div id=\"content\">")

        // search bar
        writer.write("<div class=\"search_part\">")
        // The logo anchor has no href; tapping it only runs window.via.cmd(257) on the host.
        writer.write(
                "<a class=\"logo\" onclick=\"javascript:window.via.cmd(257);\" title=\"$bookmarkTitle\">"
        )
        // Built-in inline image used whenever no logoSrc is given; it carries class smaller, so
        // the img.smaller rules in renderStyles size it too.
        val defaultLogoImg =
                "<img class=\"smaller\" src=\"data:image/svg+xml;base64," +
                        "PHN2ZyBmaWxsPSJub25lIiBoZWlnaHQ9IjkwIiB2aWV3Qm94PSIwIDAgMTI0IDkwIiB3aWR0aD0iMTI0IiB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciPjxwYXRoIGQ9Im0yMS43Mzg0IDI2LjY3MzljLjE5MzktMS42MTY1IDEuMzQ4My0yLjk1NDEgMi45MTktMy4zODI1bDExLjM3NTYtMy4xMDI0YzEuMjcyMy0uMzQ3IDIuNTI2Mi42MTA4IDIuNTI2MiAxLjkyOTV2MTcuODgxNWwtMjEuMDU5MiAyMnoiIGZpbGw9IiMwMGE1ZjYiLz48cGF0aCBkPSJtNjcgNy41IDMuNSAyMy0zMS43MTE0IDM3Ljg2NDRjLTEuMDc0OSAxLjI4MzQtMi44MzU0IDEuNzYxOC00LjQxMiAxLjE5ODdsLTE1LjUzNDktNS41NDgyYy0xLjM0ODQtLjQ4MTYtMS43Njg4LTIuMTgyNS0uOC0zLjIzNjd6IiBmaWxsPSIjZmYzZTAwIi8+PHBhdGggZD0ibTY2LjcyMTQgOC4yOTQzYy0uMTExNC0uNjUxMDkuNDI3OS0xLjIyOTM3IDEuMDg1Mi0xLjE2MzY0bDE3LjM5MjEgMS43MzkyMWMuNzkwNS4wNzkwNSAxLjQ1OTMuNjE4NTMgMS43MDM5IDEuMzc0NDNsMjAuOTEwNCA2NC42MzM1Yy4zNjcgMS4xMzI4LS4zMzEgMi4zMzI5LTEuNDk3IDIuNTc0MWwtMjIuNzYxIDQuNzA5MWMtMi4yMTY1LjQ1ODYtNC4zNzE2LTEuMDExNi00Ljc1MzItMy4yNDI2eiIgZmlsbD0iI2ZmYjcwMCIvPjwvc3ZnPg==\" />"
        // logoSrc is written raw inside the anchor and is not wrapped in an img tag, so it has to
        // be the markup itself.
        writer.write(
                if (logoSrc.isNullOrEmpty()) defaultLogoImg
                else """$logoSrc"""
        )
        writer.write("</a>")
        writer.write(
                "<div class=\"search_bar_wrapper\"><form onsubmit=\"return search()\" class=\"search_bar\" title=\"$searchTitle\">"
        )
        // The button starts hidden through the #search_submit CSS rule and is shown by showButton
        // on input focus.
        writer.write("<button onclick=\"search()\" id=\"search_submit\" value=\"\" aria-label=\"$searchTitle\">")
        writer.write("<div class=\"search icon\"></div>")
        writer.write("</button><span>")
        // onblur hides the button only while the input is empty, so typed text keeps it visible.
        // The id search_input is the one that search(), isGestureDisabled and the suggestion
        // binding look up.
        writer.write(
                "<input class=\"search\" onfocus=\"showButton()\" onblur=\"hideButton()\" type=\"text\" value=\"\" autocomplete=\"off\" id=\"search_input\" title=\"$searchTitle\">"
        )
        writer.write("</span></form>")
        // CSS places this button over the whole bar with z-index 1. While its computed display is
        // not none, initSearchBarTrigger makes the form inert, disables its input and button, and
        // sends clicks to window.via.cmd(514) instead.
        writer.write(
                "<button type=\"button\" id=\"search_bar_trigger\" aria-label=\"$searchTitle\"></button></div></div>"
        )

        // bookmarks
        if (bookmarks != null && !bookmarks.isEmpty()) {
            // Boxes appear in list order, each rendered with the same two config flags.
            writer.write("<div id=\"bookmark_part\"><div id=\"box_container\">")
            for (item in bookmarks) {
                writer.write(renderBookmark(
                        item,
                        config.isColoredTitles,
                        config.isOverlayEnabled
                ))
            }
            writer.write("</div></div>")
        }

        // js
        writer.write(
                "<script type=\"text/javascript\">" +
                        "function showButton(){document.getElementById(\"search_submit\").style.display=\"block\"}\n" +
                        "function hideButton(){\"\"==document.getElementById(\"search_input\").value&&(document.getElementById(\"search_submit\").style.display=\"none\")}\n" +
                        "function search(){var a=document.getElementById(\"search_input\");if(\"\"!=a.value){try{location.href='via://search?q='+encodeURIComponent(a.value);}catch(b){}a.value=\"\";document.getElementById(\"search_submit\").style.display=\"none\";document.activeElement.blur()}return!1}\n" +
                        "function fadeIn(a){if(a&&a.style)var b=Math.max(.05,parseFloat(a.style.opacity)),d=setInterval(function(){1<=b&&clearInterval(d);a.style.opacity=Math.min(1,b);b+=.1*b},6)}\n" +
                        "function callNativeSearch(){try{window.via.cmd(514)}catch(e){}}\n" +
                        "function initSearchBarTrigger(){var a=document.getElementById(\"search_bar_trigger\"),f=document.querySelector(\".search_bar\");if(!a||!f||\"none\"==window.getComputedStyle(a).display)return;f.inert=!0;f.setAttribute(\"aria-hidden\",\"true\");for(var e=f.querySelectorAll(\"input,button\"),i=0;i<e.length;i++)e[i].disabled=!0;a.addEventListener(\"click\",callNativeSearch,!1)}\n" +
                        "function isGestureDisabled(){return document.activeElement&&\"search_input\"==document.activeElement.id||window.via&&!window.via.cmd(515)?!0:0!=(document.documentElement.scrollTop||document.body.scrollTop)};\n" +
                        "function initGesture(f){var c=document.getElementById(\"content\"),d=!1,h=0,b=0,g=0,a=0;f.addEventListener(\"touchstart\",function(e){d=e.target&&\"search_bar_trigger\"==e.target.id||isGestureDisabled();d||(h=e.touches[0].screenY,a=b=0,document.body.style.overflow=\"visible\")},!1);f.addEventListener(\"touchmove\",function(e){d||(g=b,b=e.touches[0].screenY-h,a=Math.min(98,Math.max(0,a+b-g)),c.style.transform=\"translateY(\"+a+\"px)\",c.style.opacity=Math.max(.1,1-a/98),1<g!=1<b&&(document.body.style.overflow=1<b?\"hidden\":\"visible\"))},!1);f.addEventListener(\"touchend\",function(e){if(!d){if(0!==a){if(88.2<a)callNativeSearch();c.style.transform=\"translateY(0px)\";fadeIn(c)}document.body.style.overflow=\"visible\"}},!1)};\n" +
                        "initSearchBarTrigger();initGesture(document.getElementById(\"gesture-indicator\"));initGesture(document.getElementById(\"content\"));" +
                        "</script>"
        )
        // OpenSuggestion posts {action:106,text} through window.via.postMessage on every input and
        // focus event of the bound field. __VIA_SECRET__ is used as a bare identifier, and any
        // error is swallowed. The host answers by calling pushSuggestions with a list, which fills
        // a table placed right after the form and adds the active class to the form. An empty or
        // missing list, or a click outside the field, hides the table and removes the class. The
        // wrapper is created only once, even if bind runs again.
        writer.write(
                "<script type=\"text/javascript\">" +
                        "var OpenSuggestion=function(){function m(b){function a(c){c=c.target.value;try{window.via.postMessage(__VIA_SECRET__,JSON.stringify({action:106,text:c}))}catch(g){}}b.addEventListener(\"input\",a);b.addEventListener(\"focus\",a);document.addEventListener(\"click\",function(c){b.contains(c.target)||k()},!1)}function n(b){e.innerHTML=\"\";if(b&&0!==b.length){d.style.display=\"block\";f.classList.add(h);for(var a=0;a<b.length;a++){var c=document.createElement(\"tr\"),g=document.createElement(\"td\");g.appendChild(document.createTextNode(b[a].toString()));\n" +
                        "c.onclick=function(){l(this.getElementsByTagName(\"td\")[0].textContent)};c.className=\"sug-item\";c.appendChild(g);e.appendChild(c)}}else k()}function k(){\"none\"!==d.style.display&&(d.style.display=\"none\",f.classList.remove(h))}var f,d,e,l,h;return{bind:function(b,a,c){if(b=document.getElementById(b)){l=c;h=a.formActiveClassName||\"sug-form-active\";for(a=b;a&&\"FORM\"!==a.tagName;)a=a.parentElement;a&&(f=a,d||(d=document.createElement(\"div\"),d.className=\"opSug_wpr\",d.style.display=\"none\",a=document.createElement(\"table\"),\n" +
                        "e=document.createElement(\"tbody\"),e.id=\"sug_tbody\",a.appendChild(e),d.appendChild(a),f.parentNode.insertBefore(d,f.nextSibling)),m(b))}},pushSuggestions:function(b){n(b)}}}();" +
                        "</script>"
        )
        // Clicking a suggestion row calls show with its text, which submits it through search().
        // The class search_bar_active is styled in renderStyles to square the bar's bottom corners
        // while the list is open.
        writer.write(
                "<script type=\"text/javascript\">" +
                        "function show(str){var searchbox = document.getElementById(\"search_input\"); searchbox.value = str; searchbox.blur(); search();}" +
                        "var params = {\"formActiveClassName\":'search_bar_active' }; OpenSuggestion.bind(\"search_input\",params,show); </script>"
        )
        // Closes the #content div opened earlier, then the body and the document.
        writer.write("</div></body></html>")
        // Closing here means the caller cannot append anything to this writer afterwards.
        writer.close()
    }

    @Suppress(
            "LongMethod",
            "MagicNumber",
            "TooManyFunctions",
            "ComplexMethod",
            "CyclomaticComplexMethod",
            "LongParameterList"
    )
    /**
     * Emits the CSS in cascade order: base rules first, then one prefers-color-scheme block with
     * the alternate colours, then customCss last so it can override both. The writer is closed at
     * the end.
     */
    fun renderStyles(writer: PageWriter, config: PageConfig) {
        val isDark = config.isDark
        val isLight = config.isLightTheme
        // A null or empty backgroundImage counts as no image; the flag only affects the unblurred
        // suggestion colours.
        val hasBackgroundImage = config.backgroundImage?.isNotEmpty() == true
        // logo, title and url color
        val normalBackground = if (!isDark) "#fafafa" else "#1b1b1b"
        // tap highlight color
        val normalTapHighlightLight = "rgba(255,255,255,0.1)"
        val normalTapHighlightDark = "rgba(0,0,0,0.1)"
        // A white tint is used when not dark and a black tint when dark.
        val themeTapHighlightColor = if (!isDark) normalTapHighlightLight else normalTapHighlightDark
        // border color
        val defaultBorderLight = "rgba(${if (!isDark) "255, 255, 255" else "0, 0, 0"}, ${config.shadowAlpha})"
        // Unlike defaultBorderLight, this border stays light grey in both modes; only its alpha
        // follows shadowAlpha.
        val defaultBorderDark = "rgba(233, 233, 233, ${config.shadowAlpha})"
        // search bar background
        val defaultBackgroundLight = "rgba(255, 255, 255, ${config.opacity})"
        // When not dark this is the same white as defaultBackgroundLight, so the pair differs only
        // in dark mode.
        val defaultBackgroundDark = if (!isDark) {
            "rgba(255, 255, 255, ${config.opacity})"
        } else {
            "rgba(0, 0, 0, ${config.opacity})"
        }
        // search bar text color
        val defaultTextColor = if (config.opacity < 0.5) normalBackground else "#1b1b1b"
        // Dark text is used only for a light, mostly opaque bar. For example, not dark at opacity
        // 0.6 gives #1b1b1b, while opacity 0.3 gives #afafaf. defaultTextColor above switches at
        // the same 0.5 line.
        val lightThemeTextColor = if (!isDark && config.opacity >= 0.5) "#1b1b1b" else "#afafaf"
        // suggestion background and text
        val suggestionBackgroundLight: String
        val suggestionBackgroundDark: String
        val normalSuggestionText: String
        val darkSuggestionText: String
        // With blur, the suggestion panel reuses the search bar's translucent colours so both look
        // the same.
        if (config.isBlurred) {
            normalSuggestionText = defaultTextColor
            suggestionBackgroundLight = defaultBackgroundLight
            darkSuggestionText = lightThemeTextColor
            suggestionBackgroundDark = defaultBackgroundDark
        } else {
            // without blur, the alpha is raised to at least 0.85
            val alpha = if (config.isBlurred || config.opacity >= 0.85) {
                // This branch runs only when isBlurred is false, so alpha is opacity when it is at
                // least 0.85 and 0.85 otherwise. For example, 0.4 gives 0.85 and 0.9 stays 0.9.
                config.opacity
            } else {
                0.85
            }
            suggestionBackgroundLight = "rgba(255, 255, 255, $alpha)"
            // A white panel is used only in light mode with a background image; every other case
            // gets a black panel with matching light-grey text below.
            suggestionBackgroundDark = if (!isDark && hasBackgroundImage) {
                "rgba(255, 255, 255, $alpha)"
            } else {
                "rgba(0, 0, 0, $alpha)"
            }
            darkSuggestionText = if (!isDark && hasBackgroundImage) {
                "#1b1b1b"
            } else {
                "#afafaf"
            }
            normalSuggestionText = "#1b1b1b"
        }
        // each pair gives one value to the main rules and the other to the
        // prefers-color-scheme block; the light theme swaps them
        val textColor = if (isLight) "#afafaf" else normalBackground
        // For example, with isLight false the main .logo rule gets normalBackground and the
        // dark-scheme block gets #afafaf. With isLight true they trade places, and the media query
        // targets the light scheme instead.
        val darkThemeLogoColor = if (isLight) normalBackground else "#afafaf"
        val normalTapHighlightColor = if (isLight) normalTapHighlightLight else themeTapHighlightColor
        val darkTapHighlightColor = if (isLight) themeTapHighlightColor else normalTapHighlightLight
        val defaultBorder = if (isLight) defaultBorderDark else defaultBorderLight
        val darkThemeBorder = if (isLight) defaultBorderLight else defaultBorderDark
        val defaultBackground = if (isLight) defaultBackgroundDark else defaultBackgroundLight
        val darkThemeBackground2 = if (isLight) defaultBackgroundLight else defaultBackgroundDark
        val searchBarTextColor = if (isLight) lightThemeTextColor else defaultTextColor
        val darkThemeTextColor = if (isLight) defaultTextColor else lightThemeTextColor
        val suggestionBackground = if (isLight) suggestionBackgroundDark else suggestionBackgroundLight
        val darkThemeSuggestionBackground = if (isLight) suggestionBackgroundLight else suggestionBackgroundDark
        val defaultSuggestionText = if (isLight) darkSuggestionText else normalSuggestionText
        val darkThemeSuggestionText = if (isLight) normalSuggestionText else darkSuggestionText
        // When empty, the rules that interpolate it are left with just a space.
        val backdropBlur = if (config.isBlurred) "backdrop-filter: blur(10px);" else ""
        // Adds the 9px left and 9px right margins from the .box rule, giving the full horizontal
        // space of one box.
        val boxWidth = config.boxWidth + 18

        writer.writeLine("")
        // Universal reset; every later size is measured with border-box.
        writer.write("* { padding:0; margin:0; box-sizing:border-box; user-drag:none; -webkit-user-drag:none; }")
        // fallback fonts for several platforms
        writer.write(
                "html { height:100%; -webkit-focus-ring-color: transparent;" +
                        " -webkit-tap-highlight-color: $normalTapHighlightColor;" +
                        " font-family: ui-sans-serif,-apple-system,system-ui," +
                        "Segoe UI,Helvetica,Apple Color Emoji,Arial,sans-serif," +
                        "Segoe UI Emoji,Segoe UI Symbol; }"
        )
        // The page is a centred 600px column, and both #gesture-indicator and #content are capped
        // at the same width.
        writer.write("body { min-height:100%; max-width:100%; width:600px; margin: auto; text-align: center; }")
        writer.write(
                "#gesture-indicator { height:100%; width:100%; max-width:600px; position:absolute;" +
                        " top:0; bottom:0; z-index:0; overflow:hidden; word-break:break-all; }"
        )
        writer.write("#content { position: absolute; max-width: 600px; width: 100%; }")
        // Bold and italic are added only when their flags are set; otherwise the rule keeps an
        // empty slot.
        writer.write(
                ".logo { color: $textColor;" +
                        " font-size: ${config.logoFontSize}px;" +
                        " ${if (config.isLogoBold) {
                            "font-weight: bold;"
                        } else {
                            ""
                        }}" +
                        " ${if (config.isLogoItalic) {
                            "font-style: italic;"
                        } else {
                            ""
                        }}" +
                        " white-space: normal;" +
                        " word-wrap: break-word;" +
                        " overflow: auto;" +
                        " text-decoration: none; }"
        )
        // A logoWidth or logoHeight of 0 leaves that dimension unset, so the image keeps its
        // natural size on that axis.
        if (config.logoImage.isNotEmpty()) {
            writer.write(
                    "img.smaller {" +
                            "${if (
                                config.logoWidth != 0
                            ) {
                                "width: ${config.logoWidth}px;"
                            } else {
                                ""
                            }}" +
                            " ${if (
                                config.logoHeight != 0
                            ) {
                                "height: ${config.logoHeight}px;"
                            } else {
                                ""
                            }} border-radius: ${config.logoRadius}px;" +
                            " object-fit: cover; }"
            )
        }
        // dims the images and titles
        if (isLight) {
            // The light theme dims these in the main rules; otherwise the same dimming is written
            // inside the media block further down, so it applies to only one colour scheme.
            writer.write(
                    "img.smaller, .overlay, .title {" +
                            " -webkit-filter: brightness(75%); filter: brightness(75%); }"
            )
        }
        writer.write("span { display:block; overflow:hidden; padding-left:5px; vertical-align:middle; }")
        writer.write(
                ".search_part { display:table; vertical-align:middle;" +
                        " width:90%; max-width:600px; margin:0 auto 20px; padding:0; }"
        )
        writer.write(
                ".search.icon { width: 12px; height: 12px; border: solid 2px currentColor;" +
                        " border-radius: 100%; -webkit-transform: rotate(-45deg);" +
                        " transform: rotate(-45deg); text-align: center; margin: auto; }"
        )
        writer.write(".search.icon:before { content: ''; position: absolute; top: 10px;" +
                " left: 3px; height: 5px; width: 2px; background-color: currentColor; }")
        // The wrapper is the positioning parent for the absolutely placed trigger button.
        writer.write(".search_bar_wrapper { position: relative; display: table; width: 100%; margin: 15px auto 0; }")
        writer.write(".search_bar { position: relative; display: table; width: 100%; margin: 0; }")
        writer.write(
                "#search_input { height: 46px; padding: 0 12px; width: 100%; outline: none;" +
                        " border: none; font-size: 15px; background-color: transparent; }"
        )
        writer.write(
                "#search_submit { display: none; outline: none; height: 46px; width: 56px;" +
                        " float: right; font-size: 15px; font-weight: bold; border: none;" +
                        " background-color: transparent; padding: 0 10px; }"
        )
        // inset: 0 stretches the trigger across the whole bar, and its radius matches the bar's so
        // the focus outline follows the same shape.
        writer.write(
                "#search_bar_trigger { position: absolute; inset: 0; z-index: 1;" +
                        " width: 100%; height: 46px; padding: 0; border: 0;" +
                        " border-radius: ${config.cornerRadius}px;" +
                        " background: transparent; color: inherit; }"
        )
        writer.write(
                "#search_bar_trigger:focus-visible {" +
                        " outline: 2px solid currentColor; outline-offset: 2px; }"
        )
        // isBorderBottom picks between a bottom-only border and a full border. .search_bar is
        // declared several times, and each later block adds properties to the earlier ones.
        writer.write(
                ".search_bar {" +
                        "${if (config.isBorderBottom) {
                            "border-bottom"
                        } else {
                            "border"
                        }}:" +
                        " ${config.borderWidth}px solid $defaultBorder;" +
                        " border-radius: ${config.cornerRadius}px; background: $defaultBackground;" +
                        " $backdropBlur }"
        )
        writer.write(".search_bar { color: $searchBarTextColor; }")
        writer.write(".search.icon, #search_input, #search_submit { color: inherit; }")
        // The negative top margin, equal to borderWidth, lays the panel's top border over the
        // bar's bottom border. Its bottom-only rounding pairs with the top-only rounding of
        // .search_bar_active, so bar and list read as one shape.
        writer.write(
                ".opSug_wpr { background: $suggestionBackground;" +
                        " $backdropBlur border: ${config.borderWidth}px solid $defaultBorder;" +
                        " border-radius: 0 0 ${config.cornerRadius}px ${config.cornerRadius}px;" +
                        " overflow-y: scroll; line-height: normal; position: absolute;" +
                        " width: 100%; max-width: 600px; margin: -${config.borderWidth}px 0 0; z-index: 9999; }"
        )
        // Keeps the panel scrollable while hiding the WebKit scrollbar.
        writer.write(".opSug_wpr::-webkit-scrollbar {width: 0;}")
        writer.write(
                ".opSug_wpr table {background: none; padding: 0px;" +
                        " width: 100%; border-spacing: 0;}"
        )
        writer.write(
                ".opSug_wpr tr {padding: 0px; margin: 0px;" +
                        " display: table-row; vertical-align: inherit; border-color: inherit;}"
        )
        // Hover colours are fixed and do not follow either theme.
        writer.write(".opSug_wpr tr:hover {color: #FFF; background: #7B90E3;}")
        writer.write(
                ".opSug_wpr td { color: $defaultSuggestionText;" +
                        " font-size: 14px; padding: 10px 17px; background: none;" +
                        " text-align: left; vertical-align: middle; font: 14px verdana;" +
                        " text-decoration: none; text-indent: 0px;}"
        )
        writer.write(".search_bar_active {border-radius: ${config.cornerRadius}px ${config.cornerRadius}px" +
                " 0 0; }"
        )
        // While suggestions are shown, the bar takes the panel's background and text colour.
        writer.write(".search_bar_active { color: $defaultSuggestionText; background: $suggestionBackground; }")
        writer.write(
                "#bookmark_part { text-align: center; max-width:600px; background-color: transparent;" +
                        " margin: 0 auto; padding: 0; border-radius: 0px; }"
        )
        writer.write("#box_container { text-align: left; margin: 0 auto; font-size: 0; }")
        // Each box takes config.boxWidth plus 18px of side margin, which is the boxWidth value
        // used in the media rules.
        writer.write(
                ".box { vertical-align: top; margin: 4px 9px 4px;" +
                        " width: ${config.boxWidth}px; border: 0; position: relative; display: inline-block; text-align: center; }"
        )
        writer.write(".box a { width: 100%; height: 100%; position: absolute; left: 0; top: 0; }")
        writer.write(".overlay { position: absolute; left: 0; top: 0; border-radius: ${config.boxRadius}px;" +
                " width: ${config.boxWidth}px; height: ${config.boxHeight}px; }"
        )
        // Title lines are vertically centred by setting line-height equal to the box height.
        writer.write(
                ".title { border-radius: ${config.boxRadius}px;" +
                        " color: ${if (config.isColoredTitles) textColor else "#ffffff"};" +
                        " width: ${config.boxWidth}px;" +
                        " line-height: ${config.boxHeight}px; height: ${config.boxHeight}px;" +
                        " font-size: 15px; }"
        )
        writer.write(
                ".url { color: $textColor; margin: 2px 0 0; width: ${config.boxWidth}px;" +
                        " height: 20px; line-height: 20px;" +
                        " white-space: normal; word-wrap: break-word; overflow: hidden;" +
                        " text-overflow: clip; ms-text-overflow: clip; font-size: 10px; }"
        )
        // one width rule for each number of boxes per row
        for (size in 1..((600 - 60) / boxWidth)) {
            // Example: config.boxWidth 70 gives boxWidth 88 and (600 - 60) / 88 = 6 rules. With
            // align-left, size 3 needs min-width 88 * 4 = 352px and sets width 264px; without it,
            // 264px is enough. Wider screens match more rules, and since the last match wins, the
            // row width grows in steps. A boxWidth above 540 yields no rules.
            writer.write(
                    "@media only screen and (min-width: ${boxWidth * (size + if (config.isAlignLeftEnabled) 1 else 0)}px)" +
                            " { #box_container { width: ${boxWidth * size}px } }"
            )
        }
        // With align-left enabled, the content drops lower on taller screens. Otherwise the
        // content sits 18px from the top and the whole search part is hidden.
        if (config.isAlignLeftEnabled) {
            writer.write("#content { top: 25%; transition: 0.14s; }")
            writer.write("@media only screen and (min-height:250px) { #content { top: 62px } }")
            writer.write("@media only screen and (min-height:350px) { #content { top: 87px } }")
            writer.write("@media only screen and (min-height:450px) { #content { top: 135px } }")
            writer.write("@media only screen and (min-height:650px) { #content { top: 195px } }")
            writer.write("@media only screen and (min-height:850px) { #content { top: 255px } }")
        } else {
            writer.write("#content { top: 18px; } .search_part { display: none; }")
        }
        // RTL flips the text direction, aligns boxes to the right and moves the submit button to
        // the left.
        if (config.isRtl) {
            writer.write(
                    "html { direction: rtl; } #box_container { text-align: right; }" +
                            " #search_submit { float: left; }"
            )
        }
        writer.write(".sort-ghost { opacity: 0.3; }")
        // The light theme targets the light scheme here and every other theme the dark scheme;
        // inside the block, each rule overrides its main counterpart when the system scheme
        // matches.
        writer.write("@media (prefers-color-scheme:${if (isLight) "light" else "dark"}){")
        writer.write("html { -webkit-tap-highlight-color: $darkTapHighlightColor; }")
        writer.write(".logo { color: $darkThemeLogoColor; }")
        writer.write(".opSug_wpr td { color: $darkThemeTextColor; }")
        writer.write(
                ".title { color: ${if (config.isColoredTitles) darkThemeLogoColor else "#ffffff"}; }"
        )
        writer.write(".url { color: $darkThemeLogoColor; }")
        writer.write(
                ".search_bar { ${if (config.isBorderBottom) {
                    "border-bottom"
                } else {
                    "border"
                }}:" +
                        " ${config.borderWidth}px solid $darkThemeBorder;" +
                        " background: $darkThemeBackground2; }"
        )
        writer.write(".search_bar { color: $darkThemeTextColor; }")
        // dims the images and titles
        if (!isLight) {
            writer.write(
                    "img.smaller, .overlay, .title {" +
                            " -webkit-filter: brightness(75%); filter: brightness(75%); }"
            )
        }
        // The panel and its borders switch together with the bar so both stay matched in this
        // scheme.
        writer.write(".opSug_wpr { background: $darkThemeSuggestionBackground;" +
                " border: ${config.borderWidth}px solid $darkThemeBorder; }"
        )
        writer.write(".search_bar_active { color: $darkThemeSuggestionText; background: $darkThemeSuggestionBackground; }")
        writer.write(".opSug_wpr td { color: $darkThemeSuggestionText; }")
        writer.write("}")

        // custom css
        val customCss = config.customCss
        // Custom CSS is written raw and last, so it wins over every rule above that has equal
        // specificity.
        if (customCss != null) {
            writer.write(customCss)
        }

        // Closes the writer, just as renderSearchPage does.
        writer.close()
    }

    /**
     * Builds one box from a title paragraph, an overlay square, a label line and an empty anchor.
     * The .box a rule stretches the anchor over the whole box, so a tap anywhere follows link.
     */
    fun renderBookmark(item: BookmarkItem, isColoredTitles: Boolean,
                       isOverlayEnabled: Boolean): String {
        // A null label or link becomes empty text; a null link gives an empty href.
        val label = item.label ?: ""
        val link = item.link ?: ""
        // the title gets its own background unless colored titles are used
        val showBackground = !item.background.isNullOrEmpty() && !isColoredTitles
        // the overlay shows the image unless disabled
        val showImage = !item.image.isNullOrEmpty() && !isOverlayEnabled
        // Used only when showBackground is true, so colored titles never get a per-item
        // background.
        val imageStyle = " style=\"background:${item.background};\""
        // Used only when showImage is true, which requires an image and isOverlayEnabled being
        // false.
        val style1 = "background: url('${item.image}') no-repeat;" +
                "background-size: cover;" +
                "background-position:center center;"
        var bookmarkHtml = "<div class=\"box\">"
        // A null title renders as an empty paragraph; the text is escaped before insertion.
        bookmarkHtml += "<p class=\"title\" aria-hidden=\"true\" " + (if (showBackground) imageStyle else "") + ">${escapeHtml(item.title ?: "")}</p>"
        bookmarkHtml += "<div class=\"overlay\"" + (if (showImage) " style=\"$style1\"" else "") + "></div>"
        bookmarkHtml += "<p class=\"url\" aria-hidden=\"true\">${escapeHtml(label)}</p>"
        // The escaped label serves as both the visible line and the anchor tooltip.
        bookmarkHtml += "<a href=\"${link}\" title=\"${escapeHtml(label)}\"></a></div>"
        return bookmarkHtml
    }

    /**
     * & is replaced first so the entities added later are not escaped again: "<" becomes "&lt;"
     * rather than "&amp;lt;".
     */
    private fun escapeHtml(text: String): String =
            text.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
}
