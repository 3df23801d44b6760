package com.belnoren.haqiptv.data.remote

class ServerInfo
