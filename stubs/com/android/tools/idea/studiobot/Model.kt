// Stand-in for the host's StudioBot API: the type of a provider's model. The plug-in calls none of
// its members; its models generate through ModelApi.
package com.android.tools.idea.studiobot

interface Model
